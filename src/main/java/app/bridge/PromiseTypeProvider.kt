/*
 * Returns the KType of Promise each time it is invoked.
 */
package app.bridge

import expo.modules.kotlin.Promise
import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PromiseTypeProvider : () -> KType {
  override fun invoke(): KType = typeOf<Promise>()
}
