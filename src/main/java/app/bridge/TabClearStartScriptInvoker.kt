/*
 * Casts args[0] to GeckoEngineView and calls clearPendingSource on its current tab. With no
 * current tab it yields null and raises no error.
 */
package app.bridge

import app.telrerel.gecko.GeckoEngineView

class TabClearStartScriptInvoker : (Array<Any?>) -> Any? {
  fun clearStartScriptOnCurrentTab(args: Array<Any?>): Any? =
    (args[0] as GeckoEngineView).currentTab()?.clearPendingSource()

  override fun invoke(args: Array<Any?>) = clearStartScriptOnCurrentTab(args)
}
