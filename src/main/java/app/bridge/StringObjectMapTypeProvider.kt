/*
 * Returns the KType of a String-keyed map with nullable Any values.
 */
package app.bridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringObjectMapTypeProvider : () -> KType {
  override fun invoke(): KType = typeOf<Map<String, Any?>>()
}
