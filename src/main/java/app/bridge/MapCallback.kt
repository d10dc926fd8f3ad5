package app.bridge

import expo.modules.kotlin.Promise

/** Passes the received map on to the promise. */
internal class MapCallback(
	private val promise: Promise,
) : Function1<Map<*, *>, Unit> {
	override fun invoke(args: Map<*, *>) {
		// The map goes to the promise as received; no keys are checked or added.
		promise.resolve(args)
	}
}
