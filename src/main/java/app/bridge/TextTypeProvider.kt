package app.bridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/**
 * Type provider for a String argument.
 */
object TextTypeProvider : () -> KType {
	/**
	 * Non-nullable String; a nullable argument needs a String? provider instead.
	 */
	override operator fun invoke(): KType = typeOf<String>()
}
