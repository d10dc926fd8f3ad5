/*
 * Sends the String in args[1] through sendToPort to the current tab of the GeckoEngineView in
 * args[0], and returns Unit on success.
 */
package app.bridge

import app.telrerel.gecko.GeckoEngineView
import expo.modules.kotlin.exception.CodedException

class TabEvaluateInvoker : (Array<Any?>) -> Any? {
  fun evaluateOnCurrentTab(args: Array<Any?>): Any? {
    val view = args[0]
    val message = args[1] as String
    val tab = (view as GeckoEngineView).currentTab()
    // Both failure cases end the same way: with no current tab, or when sendToPort returns false,
    // the caller gets ERR_PAGE_NOT_READY.
    if (tab == null || !tab.sendToPort(message)) {
      throw CodedException("ERR_PAGE_NOT_READY", "The tab is not ready", null)
    }
    return Unit
  }

  override fun invoke(args: Array<Any?>) = evaluateOnCurrentTab(args)
}
