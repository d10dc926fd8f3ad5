package app.bridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Type provider for a String argument. */
object PlainStringTypeProvider : () -> KType {
	/**
	 * Stateless singleton; each call yields an equal non-nullable String type.
	 */
	override operator fun invoke(): KType = typeOf<String>()
}
