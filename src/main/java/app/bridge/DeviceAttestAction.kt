package app.bridge

import expo.modules.kotlin.Promise

/**
 * Invoked with an argument array and a promise; only args[0] is read.
 */
class DeviceAttestAction : (Array<Any?>, Promise) -> Unit {
  fun attest(args: Array<Any?>, promise: Promise) {
    promise.resolve(DeviceKeys.instance.attestKey(args[0] as String))
  }

  override fun invoke(args: Array<Any?>, promise: Promise) = attest(args, promise)
}
