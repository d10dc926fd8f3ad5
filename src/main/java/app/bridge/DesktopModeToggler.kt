package app.bridge

import app.telrerel.gecko.GeckoEngineView

/** (Array<Any?>) -> Any? module action. */
class DesktopModeToggler : Function1<Array<Any?>, Any?> {
	/**
	 * Sets the desktop-mode flag on the engine view and passes it on to the
	 * view's current tab. Returns null when there is no current tab.
	 */
	fun applyDesktopMode(args: Array<Any?>): Any? {
		val view = (args[0] as GeckoEngineView)
		val on = (args[1] as Boolean)
		// The view flag is set before the tab check, so it sticks even when there is no tab and
		// null is returned.
		view.desktopMode = on
		val tab = view.currentTab() ?: return null
		tab.setDesktopMode(on, true)
		return Unit
	}

	override operator fun invoke(args: Array<Any?>): Any? = applyDesktopMode(args)
}
