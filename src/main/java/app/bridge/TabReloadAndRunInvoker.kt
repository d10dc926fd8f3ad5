/*
 * Loads the String in args[1] as source into the current tab of the GeckoEngineView in args[0],
 * then returns Unit.
 */
package app.bridge

import app.telrerel.gecko.GeckoEngineView
import expo.modules.kotlin.exception.CodedException

class TabReloadAndRunInvoker : (Array<Any?>) -> Any? {
  fun reloadAndRunOnCurrentTab(args: Array<Any?>): Any? {
    val view = args[0]
    val source = args[1] as String
    // Unlike the reload and stop invokers, a missing tab here throws ERR_PAGE_NOT_READY rather
    // than returning null.
    val tab = (view as GeckoEngineView).currentTab()
      ?: throw CodedException("ERR_PAGE_NOT_READY", "The tab is not ready", null)
    tab.loadSource(source)
    return Unit
  }

  override fun invoke(args: Array<Any?>) = reloadAndRunOnCurrentTab(args)
}
