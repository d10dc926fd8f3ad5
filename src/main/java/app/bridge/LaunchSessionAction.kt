package app.bridge

import expo.modules.kotlin.Promise

/** (Array<Any?>, Promise) -> Unit module action. */
class LaunchSessionAction : Function2<Array<Any?>, Promise, Unit> {
	fun launchSession(
		args: Array<Any?>,
		promise: Promise,
	) {
		val domain = (args[0] as String)
		val permissionHtmlElement = (args[1] as Boolean)
		val unprotectedHtmlElement = (args[2] as Boolean)
		// The promise is not settled here; it goes to BooleanCallbackInvoker2. setPopups takes the
		// allow flag (args[2]) before the private-mode flag (args[1]).
		PopupBridge.setPopups(
			domain,
			unprotectedHtmlElement,
			permissionHtmlElement,
			BooleanCallbackInvoker2(promise),
		)
	}

	override operator fun invoke(
		p1: Array<Any?>,
		p2: Promise,
	) = launchSession(p1, p2)
}
