/*
 * Applies a nullable Boolean prop to the view's active flag.
 */
package app.bridge

import app.telrerel.gecko.GeckoEngineView

/** (GeckoEngineView, Boolean?) -> Unit receiver. */
internal object SetActiveAction : Function2<GeckoEngineView, Boolean?, Unit> {
	internal fun setActive(
		view: GeckoEngineView,
		active: Boolean?,
	) {
		// Null counts as true, so the view stays active unless false is passed.
		view.active = active ?: true
	}

	override operator fun invoke(
		p1: GeckoEngineView,
		p2: Boolean?,
	) = setActive(p1, p2)
}
