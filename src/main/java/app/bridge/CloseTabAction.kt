package app.bridge

import expo.modules.kotlin.Promise

/**
 * Invoked with an argument array and a promise; only args[0] is read.
 */
class CloseTabAction : (Array<Any?>, Promise) -> Unit {
  fun closeTab(args: Array<Any?>, promise: Promise) {
    GeckoRuntimeManager.instance.closeSession(args[0] as String)
    promise.resolve(null)
  }

  override fun invoke(args: Array<Any?>, promise: Promise) = closeTab(args, promise)
}
