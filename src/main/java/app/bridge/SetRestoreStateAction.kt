/*
 * Stores a nullable String prop as the view's restoreState; unlike the Boolean setters, there is
 * no default, so null is written through.
 */
package app.bridge

import app.telrerel.gecko.GeckoEngineView

/** (GeckoEngineView, String?) -> Unit module action. */
internal object SetRestoreStateAction : Function2<GeckoEngineView, String?, Unit> {
	internal fun setRestoreState(
		view: GeckoEngineView,
		restoreState: String?,
	) {
		view.restoreState = restoreState
	}

	override operator fun invoke(
		p1: GeckoEngineView,
		p2: String?,
	) = setRestoreState(p1, p2)
}
