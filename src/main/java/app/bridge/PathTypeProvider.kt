package app.bridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Type provider for a String argument. */
object PathTypeProvider : () -> KType {
	/**
	 * Plain String type; no path format is captured by the type.
	 */
	override operator fun invoke(): KType = typeOf<String>()
}
