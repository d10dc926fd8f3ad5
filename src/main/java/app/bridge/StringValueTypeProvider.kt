package app.bridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Type provider for a String argument. */
object StringValueTypeProvider : () -> KType {
	/**
	 * Each call yields a KType equal to typeOf<String>(), though not necessarily identical.
	 */
	override operator fun invoke(): KType = typeOf<String>()
}
