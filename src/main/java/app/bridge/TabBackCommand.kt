package app.bridge

import app.telrerel.gecko.GeckoEngineView

/** (Array<Any?>) -> Any? module action. */
class TabBackCommand : Function1<Array<Any?>, Any?> {
	/**
	 * Navigates the view's current tab back.
	 * Returns null when there is no current tab.
	 */
	fun runOnCurrentTab(args: Array<Any?>): Any? {
		val view = (args[0] as GeckoEngineView)
		// Without a current tab, goBack is skipped and null, not Unit, is returned.
		val tab = view.currentTab() ?: return null
		tab.goBack()
		return Unit
	}

	override operator fun invoke(args: Array<Any?>): Any? = runOnCurrentTab(args)
}
