package app.bridge

import expo.modules.kotlin.Promise
import app.telrerel.gecko.GeckoEngineView

/** (Array<Any?>, Promise) -> Unit module action. */
class FindInPageAction : Function2<Array<Any?>, Promise, Unit> {
	fun findInPage(
		args: Array<Any?>,
		promise: Promise,
	) {
		// All four casts run before the tab check, so a wrongly typed argument throws even when
		// there is no tab.
		val view = (args[0] as GeckoEngineView)
		val query = (args[1] as String)
		val forward = (args[2] as Boolean)
		val matchCase = (args[3] as Boolean)
		val session = view.currentTab()
		if (session == null) {
			// No current tab: report no match.
			promise.resolve(
				mapOf(
					"found" to false,
					"current" to 0,
					"total" to 0,
				),
			)
			return
		}
		// With a tab, MapCallback settles the promise later with whatever map findInPage delivers.
		// The tab takes a backwards flag, so forward is inverted.
		session.findInPage(query, !forward, matchCase, MapCallback(promise))
	}

	override operator fun invoke(
		p1: Array<Any?>,
		p2: Promise,
	) = findInPage(p1, p2)
}
