package app.bridge

class StringResultInvoker : (Array<Any?>) -> Any? {
  /**
   * Unlike StringPromiseHandler, this returns the attestKey result to the caller instead of
   * resolving a promise with it.
   */
  fun lookupString(args: Array<Any?>): Any? = DeviceKeys.instance.attestKey(args[0] as String)

  override fun invoke(args: Array<Any?>) = lookupString(args)
}
