package app.telrerel.gecko

import android.annotation.SuppressLint
import android.content.Context
import android.view.MotionEvent

import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

/**
 * SwipeRefreshLayout that reports whether it is intercepting a touch-down.
 *
 * [fingerDown] is true only while the base class handles an ACTION_DOWN
 * interception, so the scroll-up callback can tell that moment apart.
 */
@SuppressLint("ViewConstructor")
class PullLayout(context: Context) : SwipeRefreshLayout(context) {

    var fingerDown = false
        private set

    override fun onInterceptTouchEvent(event: MotionEvent): Boolean {
        fingerDown = event.actionMasked == MotionEvent.ACTION_DOWN
        return try {
            super.onInterceptTouchEvent(event)
        } finally {
            // Resets even if the base class throws, so the flag is never left true after the call.
            fingerDown = false
        }
    }
}
