package app.bridge

import expo.modules.kotlin.Promise

/**
 * Invoked with an argument array and a promise; the array is never read.
 */
class StringPromiseHandler : (Array<Any?>, Promise) -> Unit {
  fun routeStringMessage(args: Array<Any?>, promise: Promise) {
    // The promise itself is passed on as the argument.
    DeviceKeys.instance.attestKey(promise as String)
  }

  override fun invoke(args: Array<Any?>, promise: Promise) = routeStringMessage(args, promise)
}
