/*
 * Sets the view's pullToRefresh flag from a nullable Boolean prop.
 */
package app.bridge

import app.telrerel.gecko.GeckoEngineView

/** (GeckoEngineView, Boolean?) -> Unit receiver. */
internal object SetPullToRefreshAction : Function2<GeckoEngineView, Boolean?, Unit> {
	internal fun setPullToRefresh(
		view: GeckoEngineView,
		pullToRefresh: Boolean?,
	) {
		// Null becomes false, so pull-to-refresh stays off unless the prop is explicitly true.
		view.pullToRefresh = pullToRefresh ?: false
	}

	override operator fun invoke(
		p1: GeckoEngineView,
		p2: Boolean?,
	) = setPullToRefresh(p1, p2)
}
