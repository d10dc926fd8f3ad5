package app.bridge

/**
 * (Array<Any?>) -> Any? module action.
 *
 * Returns the result of [DeviceKeys.signWithDeviceKey] for the given payload.
 */
class DeviceSignInvoker : Function1<Array<Any?>, Any?> {
	fun signPayload(args: Array<Any?>): Any? {
		// An empty array or a non-String first element throws here, before DeviceKeys is
		// reached.
		val payload = args[0] as String
		return DeviceKeys.signWithDeviceKey(payload)
	}

	override operator fun invoke(p1: Array<Any?>): Any? = signPayload(p1)
}
