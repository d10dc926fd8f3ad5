package app.bridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Type provider for a String argument. */
object UrlTypeProvider : () -> KType {
	/**
	 * Plain String type; no URL format is encoded in the type.
	 */
	override operator fun invoke(): KType = typeOf<String>()
}
