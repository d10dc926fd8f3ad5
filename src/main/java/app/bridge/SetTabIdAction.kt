/*
 * Assigns a nullable String prop to the view's tabId, writing null through unchanged instead of
 * substituting a default.
 */
package app.bridge

import app.telrerel.gecko.GeckoEngineView

/** (GeckoEngineView, String?) -> Unit module action. */
internal object SetTabIdAction : Function2<GeckoEngineView, String?, Unit> {
	internal fun setTabId(
		view: GeckoEngineView,
		tabId: String?,
	) {
		view.tabId = tabId
	}

	override operator fun invoke(
		p1: GeckoEngineView,
		p2: String?,
	) = setTabId(p1, p2)
}
