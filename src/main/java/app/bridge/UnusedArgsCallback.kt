package app.bridge

/** (String, Map) -> Unit callback that ignores both arguments. */
internal object UnusedArgsCallback : Function2<String, Map<*, *>, Unit> {
	/**
	 * No-op: both arguments are accepted only to fit the Function2 signature.
	 */
	fun consume(modelName: String, args: Map<*, *>) {
		// Intentionally does nothing.
	}

	override operator fun invoke(
		p1: String,
		p2: Map<*, *>,
	) = consume(p1, p2)
}
