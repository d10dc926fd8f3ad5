/*
 * Copies a nullable String prop straight onto the view's bootstrapScript with no default, so
 * passing null stores null.
 */
package app.bridge

import app.telrerel.gecko.GeckoEngineView

/** (GeckoEngineView, String?) -> Unit module action. */
internal object SetBootstrapScriptAction : Function2<GeckoEngineView, String?, Unit> {
	internal fun setBootstrapScript(
		view: GeckoEngineView,
		bootstrapScript: String?,
	) {
		view.bootstrapScript = bootstrapScript
	}

	override operator fun invoke(
		p1: GeckoEngineView,
		p2: String?,
	) = setBootstrapScript(p1, p2)
}
