package app.bridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Type provider for a String argument. */
object TabIdTypeProvider : () -> KType {
	/**
	 * Non-nullable, unlike NullableTabIdTypeProvider, which returns typeOf<String?>().
	 */
	override operator fun invoke(): KType = typeOf<String>()
}
