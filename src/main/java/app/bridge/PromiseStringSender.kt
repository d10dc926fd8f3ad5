package app.bridge

import expo.modules.kotlin.Promise

/**
 * Invoked with an argument array and a promise; the array is never read.
 */
class PromiseStringSender : (Array<Any?>, Promise) -> Unit {
  fun dispatchString(args: Array<Any?>, promise: Promise) {
    // The promise itself is passed on as the argument.
    GeckoRuntimeManager.instance.closeSession(promise as String)
  }

  override fun invoke(args: Array<Any?>, promise: Promise) = dispatchString(args, promise)
}
