package app.bridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Type provider for a nullable String argument. */
object NullableStringTypeProvider2 : () -> KType {
	/**
	 * KType equality checks nullability, so this differs from typeOf<String>().
	 */
	override operator fun invoke(): KType = typeOf<String?>()
}
