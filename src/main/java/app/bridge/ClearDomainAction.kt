package app.bridge

import expo.modules.kotlin.Promise

/**
 * (Array<Any?>, Promise) -> Unit module action.
 *
 * The first argument is passed to [DeviceKeys.signWithDeviceKey], and the promise resolves with
 * its signature.
 */
class ClearDomainAction : Function2<Array<Any?>, Promise, Unit> {
	fun clearDomainData(
		args: Array<Any?>,
		promise: Promise,
	) {
		val domain = args[0] as String
		promise.resolve(DeviceKeys.signWithDeviceKey(domain))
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
