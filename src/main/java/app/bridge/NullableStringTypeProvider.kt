/*
 * Returns the KType of nullable String each time it is invoked.
 */
package app.bridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object NullableStringTypeProvider : () -> KType {
  override fun invoke(): KType = typeOf<String?>()
}
