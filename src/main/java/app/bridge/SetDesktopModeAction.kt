/*
 * Sets only the view's desktopMode field from a nullable Boolean prop; unlike DesktopModeToggler,
 * it does not touch the current tab.
 */
package app.bridge

import app.telrerel.gecko.GeckoEngineView

/** (GeckoEngineView, Boolean?) -> Unit receiver. */
internal object SetDesktopModeAction : Function2<GeckoEngineView, Boolean?, Unit> {
	internal fun setDesktopMode(
		view: GeckoEngineView,
		desktopMode: Boolean?,
	) {
		// Null falls back to false.
		view.desktopMode = desktopMode ?: false
	}

	override operator fun invoke(
		p1: GeckoEngineView,
		p2: Boolean?,
	) = setDesktopMode(p1, p2)
}
