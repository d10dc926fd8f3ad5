/*
 * Stops the current tab of the GeckoEngineView in args[0]. With no tab, it does nothing and
 * returns null.
 */
package app.bridge

import app.telrerel.gecko.GeckoEngineView

class TabStopInvoker : (Array<Any?>) -> Any? {
  fun stopCurrentTab(args: Array<Any?>): Any? =
    (args[0] as GeckoEngineView).currentTab()?.stop()

  override fun invoke(args: Array<Any?>) = stopCurrentTab(args)
}
