package app.bridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Type provider for a Map<String, Boolean> argument.
 */
object MapTypeProvider : () -> KType {
	/**
	 * Keeps the String and Boolean type arguments, which the Map class alone loses.
	 */
	override operator fun invoke(): KType = typeOf<Map<String, Boolean>>()
}
