package app.bridge

import app.telrerel.gecko.GeckoEngineView
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Type provider for a GeckoEngineView argument. */
object GeckoViewTypeProvider : () -> KType {
	/**
	 * Carries no nullable mark, and equals typeOf<GeckoEngineView>() from the sibling providers.
	 */
	override operator fun invoke(): KType = typeOf<GeckoEngineView>()
}
