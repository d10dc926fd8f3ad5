package app.bridge

/** Runs [GeckoRuntimeManager.updateAllSessions]. */
internal object ResumeRunnable : Runnable {
	override fun run() {
		// Updates every session at once; the object holds no state, so one instance serves all.
		GeckoRuntimeManager.updateAllSessions()
	}
}
