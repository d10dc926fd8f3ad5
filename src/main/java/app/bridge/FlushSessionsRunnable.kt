package app.bridge

/** Runs [GeckoRuntimeManager.flushAllSessions]. */
internal object FlushSessionsRunnable : Runnable {
	override fun run() {
		// Flushes every session at once; the object holds no state, so one instance serves all.
		GeckoRuntimeManager.flushAllSessions()
	}
}
