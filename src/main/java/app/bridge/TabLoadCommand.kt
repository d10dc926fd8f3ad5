package app.bridge

import app.telrerel.gecko.GeckoEngineView

/** (Array<Any?>) -> Any? module action. */
class TabLoadCommand : Function1<Array<Any?>, Any?> {
	/**
	 * Loads a URL into the view's current tab.
	 * Returns null when there is no current tab.
	 */
	fun loadUrlOnTab(args: Array<Any?>): Any? {
		val view = (args[0] as GeckoEngineView)
		// The url cast runs before the tab check, so a non-String url throws even without a tab.
		val url = (args[1] as String)
		val tab = view.currentTab() ?: return null
		tab.loadUrl(view.context, url)
		return Unit
	}

	override operator fun invoke(args: Array<Any?>): Any? = loadUrlOnTab(args)
}
