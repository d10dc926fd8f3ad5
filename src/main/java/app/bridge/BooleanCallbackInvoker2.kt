/*
 * Resolves the held promise with whatever Boolean the callback receives, just as
 * BooleanCallbackInvoker does.
 */
package app.bridge

import expo.modules.kotlin.Promise

class BooleanCallbackInvoker2(private val promise: Promise) : (Boolean) -> Unit {
  fun resolveBooleanAlt(value: Boolean) = promise.resolve(value)

  override fun invoke(value: Boolean) = resolveBooleanAlt(value)
}
