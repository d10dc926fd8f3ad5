/*
 * Stores a nullable String prop as the view's initialUrl; null is assigned as is, with no default.
 */
package app.bridge

import app.telrerel.gecko.GeckoEngineView

/** (GeckoEngineView, String?) -> Unit module action. */
internal object SetInitialUrlAction : Function2<GeckoEngineView, String?, Unit> {
	internal fun setInitialUrl(
		view: GeckoEngineView,
		initialUrl: String?,
	) {
		view.initialUrl = initialUrl
	}

	override operator fun invoke(
		p1: GeckoEngineView,
		p2: String?,
	) = setInitialUrl(p1, p2)
}
