/*
 * Lets GeckoRuntimeManager's session clearing run wherever a Runnable is accepted.
 */
package app.bridge

/** Runs [GeckoRuntimeManager.clearAllSessions]. */
internal object ClearSessionsRunnable : Runnable {
	override fun run() {
		GeckoRuntimeManager.clearAllSessions()
	}
}
