/*
 * Returns the KType of non-null String each time it is invoked.
 */
package app.bridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

object StringTypeProvider6 : () -> KType {
  override fun invoke(): KType = typeOf<String>()
}
