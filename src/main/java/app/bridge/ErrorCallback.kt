package app.bridge

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException

/** Resolves the promise when no error is given, rejects it with the error otherwise. */
internal class ErrorCallback(
	private val promise: Promise,
) : Function1<CodedException?, Unit> {
	override fun invoke(error: CodedException?) {
		// Null means success and resolves with null; any error goes to the promise unchanged.
		if (error == null) {
			promise.resolve(null)
		} else {
			promise.reject(error)
		}
	}
}
