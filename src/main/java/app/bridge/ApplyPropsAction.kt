/*
 * Casts the given View to GeckoEngineView and calls its applyProps; any other View type throws
 * ClassCastException.
 */
package app.bridge

import android.view.View
import app.telrerel.gecko.GeckoEngineView

/** (View) -> Unit view action. */
class ApplyPropsAction : Function1<View, Unit> {
	fun applyProps2(view: View) {
		(view as GeckoEngineView).applyProps()
	}

	override operator fun invoke(p1: View) = applyProps2(p1)
}
