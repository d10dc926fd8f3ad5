package app.bridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Type provider for a String argument. */
object KeyTypeProvider : () -> KType {
	/**
	 * Same non-nullable String type as the other String providers here.
	 */
	override operator fun invoke(): KType = typeOf<String>()
}
