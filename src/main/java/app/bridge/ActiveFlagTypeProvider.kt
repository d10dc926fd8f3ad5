package app.bridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Type provider for a Boolean argument. */
object ActiveFlagTypeProvider : () -> KType {
	/**
	 * Same type as BooleanTypeProvider; KType equality treats both results as equal.
	 */
	override operator fun invoke(): KType = typeOf<Boolean>()
}
