package app.bridge

class DeviceAttestInvoker : (Array<Any?>) -> Any? {
  /**
   * Unlike DeviceAttestAction, this returns the attestKey result to the caller instead of
   * resolving a promise with it.
   */
  fun attest(args: Array<Any?>): Any? = DeviceKeys.instance.attestKey(args[0] as String)

  override fun invoke(args: Array<Any?>) = attest(args)
}
