/*
 * Ignores its arguments and returns whatever DeviceKeys.instance.createSession produces.
 */
package app.bridge

class DeviceEphemeralInvoker : (Array<Any?>) -> Any? {
  fun fetchResult(args: Array<Any?>): Any? = DeviceKeys.instance.createSession()

  override fun invoke(args: Array<Any?>) = fetchResult(args)
}
