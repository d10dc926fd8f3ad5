/*
 * Casts the given View to GeckoEngineView and calls its releaseTab; any other View type throws
 * ClassCastException.
 */
package app.bridge

import android.view.View
import app.telrerel.gecko.GeckoEngineView

/** (View) -> Unit view action. */
class ReleaseTabAction : Function1<View, Unit> {
	fun releaseTab2(view: View) {
		(view as GeckoEngineView).releaseTab()
	}

	override operator fun invoke(p1: View) = releaseTab2(p1)
}
