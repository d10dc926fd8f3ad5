/*
 * Reloads the current tab of the GeckoEngineView in args[0]. With no tab, it does nothing and
 * returns null.
 */
package app.bridge

import app.telrerel.gecko.GeckoEngineView

class TabReloadInvoker : (Array<Any?>) -> Any? {
  fun reloadCurrentTab(args: Array<Any?>): Any? =
    (args[0] as GeckoEngineView).currentTab()?.reload()

  override fun invoke(args: Array<Any?>) = reloadCurrentTab(args)
}
