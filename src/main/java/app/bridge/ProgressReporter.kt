/*
 * Sends byte-count progress to the runtime's message handler as an onUpdateProgress message, with
 * both counts converted to Double.
 */
package app.bridge

/** Sends onUpdateProgress with the received and total byte counts. */
internal object ProgressReporter : Function2<Long, Long, Unit> {
	internal fun reportProgress(
		received: Long,
		total: Long,
	) {
		// A total of zero or less becomes null; for example, (512, -1) sends received 512.0 and
		// total null.
		GeckoRuntimeManager.getMessageHandler().invoke(
			"onUpdateProgress",
			mapOf(
				"received" to received.toDouble(),
				"total" to if (total > 0L) total.toDouble() else null,
			),
		)
	}

	override operator fun invoke(
		p1: Long,
		p2: Long,
	) = reportProgress(p1, p2)
}
