package app.bridge

import app.telrerel.gecko.GeckoEngineView
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Type provider for a GeckoEngineView argument. */
object ViewTypeProvider : () -> KType {
	/**
	 * Describes the concrete GeckoEngineView class, not the android View supertype.
	 */
	override operator fun invoke(): KType = typeOf<GeckoEngineView>()
}
