package app.bridge

import app.telrerel.gecko.GeckoEngineView
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Type provider for a GeckoEngineView argument. */
object EngineViewTypeProvider : () -> KType {
	/**
	 * Non-nullable GeckoEngineView type, equal to the one from ViewTypeProvider.
	 */
	override operator fun invoke(): KType = typeOf<GeckoEngineView>()
}
