/*
 * Turns a Boolean callback into resolving the held promise with that same value.
 */
package app.bridge

import expo.modules.kotlin.Promise

class BooleanCallbackInvoker(private val promise: Promise) : (Boolean) -> Unit {
  fun resolveBoolean(value: Boolean) = promise.resolve(value)

  override fun invoke(value: Boolean) = resolveBoolean(value)
}
