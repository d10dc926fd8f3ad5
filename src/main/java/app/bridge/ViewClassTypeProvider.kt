package app.bridge

import app.telrerel.gecko.GeckoEngineView
import kotlin.reflect.KType
import kotlin.reflect.typeOf

/** Type provider for a GeckoEngineView argument. */
object ViewClassTypeProvider : () -> KType {
	/**
	 * Non-nullable, so it differs from typeOf<GeckoEngineView?>() under KType equality.
	 */
	override operator fun invoke(): KType = typeOf<GeckoEngineView>()
}
