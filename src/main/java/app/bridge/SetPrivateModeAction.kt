/*
 * Sets the view's privateMode flag from a nullable Boolean prop.
 */
package app.bridge

import app.telrerel.gecko.GeckoEngineView

/** (GeckoEngineView, Boolean?) -> Unit receiver. */
internal object SetPrivateModeAction : Function2<GeckoEngineView, Boolean?, Unit> {
	internal fun setPrivateMode(
		view: GeckoEngineView,
		mode: Boolean?,
	) {
		// Null falls back to false, so private mode is on only when true is passed.
		view.privateMode = mode ?: false
	}

	override operator fun invoke(
		p1: GeckoEngineView,
		p2: Boolean?,
	) = setPrivateMode(p1, p2)
}
