package app.bridge

import expo.modules.kotlin.Promise

/**
 * (Array<Any?>, Promise) -> Unit module action.
 *
 * The promise object itself is cast to a String and passed to
 * [DeviceKeys.signWithDeviceKey]; the promise is never settled.
 */
class ClearDomainAction : Function2<Array<Any?>, Promise, Unit> {
	@Suppress("UNUSED_PARAMETER", "CAST_NEVER_SUCCEEDS")
	fun clearDomainData(
		args: Array<Any?>,
		promise: Promise,
	) {
		val domain = ((promise as Any) as String)
		DeviceKeys.signWithDeviceKey(domain)
	}

	/**
	 * Function2 entry point: forwards the argument array and the promise, in that order, to
	 * clearDomainData.
	 */
	override operator fun invoke(
		p1: Array<Any?>,
		p2: Promise,
	) = clearDomainData(p1, p2)
}
