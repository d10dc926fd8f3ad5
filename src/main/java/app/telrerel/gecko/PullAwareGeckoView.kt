/*
 * Tracks, for each touch gesture, whether the page is at its top and overscrolling vertically, so
 * that the enclosing pull layout may start a refresh. The flag is reset on every touch-down and
 * set when Gecko's detailed result arrives.
 */
package app.telrerel.gecko

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent

import org.mozilla.geckoview.GeckoView
import org.mozilla.geckoview.PanZoomController

@SuppressLint("ViewConstructor")
class PullAwareGeckoView(context: Context) : GeckoView(context) {

    var canPullDown = false
        private set

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.actionMasked == MotionEvent.ACTION_DOWN) {
            canPullDown = false

            // Pull is allowed only when the page is at its top and overscrolls vertically.
            super.onTouchEventForDetailResult(event).accept { detail ->
                canPullDown = detail != null &&
                        detail.handledResult() != 2 &&
                        (detail.scrollableDirections() and PanZoomController.SCROLLABLE_FLAG_TOP) == 0 &&
                        (detail.overscrollDirections() and PanZoomController.OVERSCROLL_FLAG_VERTICAL) != 0
            }
            // The down event was already handed to Gecko above, so it is consumed here and not
            // passed to super.onTouchEvent a second time.
            return true
        }

        // A second finger cancels any pull for the rest of the gesture.
        if (event.pointerCount > 1) canPullDown = false
        return super.onTouchEvent(event)
    }
}
