package app.bridge

import app.telrerel.gecko.GeckoEngineView

class TabOperationBInvoker : (Array<Any?>) -> Any? {
  /**
   * With no current tab, reload is skipped and the call returns null.
   */
  fun invokeTabOperationB(args: Array<Any?>): Any? =
    (args[0] as GeckoEngineView).currentTab()?.reload()

  override fun invoke(args: Array<Any?>) = invokeTabOperationB(args)
}
