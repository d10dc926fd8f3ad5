/*
 * Returns the KType of nullable Boolean each time it is invoked.
 */
package app.bridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object BoxedBooleanTypeProvider3 : () -> KType {
  override fun invoke(): KType = typeOf<Boolean?>()
}
