package app.bridge

import expo.modules.kotlin.Promise

/** (Array<Any?>, Promise) -> Unit module action. */
class SetPopupsAllowedAction : Function2<Array<Any?>, Promise, Unit> {
	fun setPopupsAllowed(
		args: Array<Any?>,
		promise: Promise,
	) {
		val host = (args[0] as String)
		val privateMode = (args[1] as Boolean)
		val allowed = (args[2] as Boolean)
		// The promise is not settled here; it goes to BooleanCallbackInvoker2. setPopups takes the
		// allow flag (args[2]) before the private-mode flag (args[1]).
		PopupBridge.setPopups(
			host,
			allowed,
			privateMode,
			BooleanCallbackInvoker2(promise),
		)
	}

	override operator fun invoke(
		p1: Array<Any?>,
		p2: Promise,
	) = setPopupsAllowed(p1, p2)
}
