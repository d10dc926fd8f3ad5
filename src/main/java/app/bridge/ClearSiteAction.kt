package app.bridge

/**
 * (Array<Any?>) -> Any? module action.
 *
 * Returns the result of [DeviceKeys.signWithDeviceKey] for the given domain.
 */
class ClearSiteAction : Function1<Array<Any?>, Any?> {
	fun clearSiteData(args: Array<Any?>): Any? {
		// An empty array or a non-String first element throws here, before DeviceKeys is
		// reached.
		val domain = args[0] as String
		return DeviceKeys.signWithDeviceKey(domain)
	}

	override operator fun invoke(p1: Array<Any?>): Any? = clearSiteData(p1)
}
