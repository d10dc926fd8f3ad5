package app.bridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Type provider for a String argument. */
object StringTypeProvider6 : () -> KType {
	/**
	 * The type is non-nullable; NullableStringTypeProvider2 covers the nullable case.
	 */
	override operator fun invoke(): KType = typeOf<String>()
}
