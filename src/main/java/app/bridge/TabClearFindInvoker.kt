/*
 * Casts args[0] to GeckoEngineView and calls clearSearch on its current tab. It returns null when
 * there is no tab.
 */
package app.bridge

import app.telrerel.gecko.GeckoEngineView

class TabClearFindInvoker : (Array<Any?>) -> Any? {
  fun clearFindOnCurrentTab(args: Array<Any?>): Any? =
    (args[0] as GeckoEngineView).currentTab()?.clearSearch()

  override fun invoke(args: Array<Any?>) = clearFindOnCurrentTab(args)
}
