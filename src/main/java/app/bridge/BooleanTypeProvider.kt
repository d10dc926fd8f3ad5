package app.bridge

import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Type provider for a Boolean argument. */
object BooleanTypeProvider : () -> KType {
	/**
	 * Non-nullable Boolean; typeOf is reified, so the type is fixed at compile time.
	 */
	override operator fun invoke(): KType = typeOf<Boolean>()
}
