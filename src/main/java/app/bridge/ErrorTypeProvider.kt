package app.bridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Type provider for a nullable String argument. */
object ErrorTypeProvider : () -> KType {
	/**
	 * Nullable String type; isMarkedNullable is true on the returned type.
	 */
	override operator fun invoke(): KType = typeOf<String?>()
}
