package app.bridge

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException

/** Resolves the promise when the site's data was cleared, rejects it otherwise. */
internal class ClearSiteCallback(
	private val promise: Promise,
) : Function1<Boolean, Unit> {
	override fun invoke(ok: Boolean) {
		if (ok) {
			promise.resolve(null)
		} else {
			// Failure rejects with code ERR_CLEAR_SITE and no cause; success resolves with null.
			promise.reject(
				CodedException(
					"ERR_CLEAR_SITE",
					"That site's data could not be cleared",
					null,
				),
			)
		}
	}
}
