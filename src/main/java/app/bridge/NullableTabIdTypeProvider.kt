package app.bridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Type provider for a nullable String argument. */
object NullableTabIdTypeProvider : () -> KType {
	/**
	 * Nullable counterpart to TabIdTypeProvider; the two types are not equal.
	 */
	override operator fun invoke(): KType = typeOf<String?>()
}
