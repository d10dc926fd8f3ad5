package app.bridge

import expo.modules.kotlin.Promise

/**
 * (Array<Any?>, Promise) -> Unit module action.
 *
 * The first argument is passed to [DeviceKeys.signWithDeviceKey], and the promise resolves with
 * its signature.
 */
class DeviceSignAction : Function2<Array<Any?>, Promise, Unit> {
	fun signPayload(
		args: Array<Any?>,
		promise: Promise,
	) {
		val payload = args[0] as String
		promise.resolve(DeviceKeys.signWithDeviceKey(payload))
	}

	/**
	 * Function2 entry point: forwards the argument array and the promise, in that order, to
	 * signPayload.
	 */
	override operator fun invoke(
		p1: Array<Any?>,
		p2: Promise,
	) = signPayload(p1, p2)
}
