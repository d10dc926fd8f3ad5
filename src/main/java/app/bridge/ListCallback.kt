package app.bridge

import expo.modules.kotlin.Promise

/** Passes the received list on to the promise. */
internal class ListCallback(
	private val promise: Promise,
) : Function1<List<*>, Unit> {
	override fun invoke(value: List<*>) {
		// The list goes to the promise as received, with no filtering or conversion.
		promise.resolve(value)
	}
}
