package app.bridge

import app.telrerel.gecko.GeckoEngineView

/** (Array<Any?>) -> Any? module action. */
class TabExitFullScreenCommand : Function1<Array<Any?>, Any?> {
	/**
	 * Calls exitFullScreen on the view's current tab.
	 * Returns null when there is no current tab.
	 */
	fun runOnCurrentTab(args: Array<Any?>): Any? {
		val view = (args[0] as GeckoEngineView)
		// With no current tab nothing runs, and null rather than Unit marks that outcome.
		val tab = view.currentTab() ?: return null
		tab.exitFullScreen()
		return Unit
	}

	override operator fun invoke(args: Array<Any?>): Any? = runOnCurrentTab(args)
}
