package app.bridge

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException

/** Resolves the promise when browsing data was cleared, rejects it otherwise. */
internal class ClearDataCallback(
	private val promise: Promise,
) : Function1<Boolean, Unit> {
	override fun invoke(ok: Boolean) {
		if (ok) {
			promise.resolve(null)
		} else {
			// Failure rejects with code ERR_CLEAR_DATA and no cause; success resolves with null.
			promise.reject(
				CodedException(
					"ERR_CLEAR_DATA",
					"Browsing data could not be cleared",
					null,
				),
			)
		}
	}
}
