/*
 * Returns the KType of non-null Boolean each time it is invoked.
 */
package app.bridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object PrimitiveBooleanTypeProvider : () -> KType {
  override fun invoke(): KType = typeOf<Boolean>()
}
