package app.bridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Type provider for a Boolean argument. */
object BooleanFlagTypeProvider : () -> KType {
	/**
	 * Non-nullable Boolean, distinct from the Boolean? that the setters accept.
	 */
	override operator fun invoke(): KType = typeOf<Boolean>()
}
