package app.bridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Type provider for a String argument. */
object SessionIdTypeProvider : () -> KType {
	/**
	 * Non-nullable String; each invocation yields an equal KType.
	 */
	override operator fun invoke(): KType = typeOf<String>()
}
