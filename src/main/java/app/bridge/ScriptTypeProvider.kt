package app.bridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Type provider for a String argument. */
object ScriptTypeProvider : () -> KType {
	/**
	 * Non-nullable String type; isMarkedNullable is false on the result.
	 */
	override operator fun invoke(): KType = typeOf<String>()
}
