// Stand-in for GeckoView (org.mozilla.geckoview), the browser engine: GeckoView (the view that shows a
// session), written from the project's callers.
package org.mozilla.geckoview;

import android.content.Context;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Shows a session. The stand-in draws no page content, so a page it shows is never scrolled:
 * it is at its top and its content takes no touch.
 */
public class GeckoView extends FrameLayout {
    private GeckoSession session;

    public GeckoView(Context context) {
        super(context);
    }

    public void setSession(GeckoSession session) {
        this.session = session;
    }

    public GeckoSession getSession() {
        return session;
    }

    /** Lets go of the session (which stays open) and returns it. */
    public GeckoSession releaseSession() {
        GeckoSession released = session;
        session = null;
        return released;
    }

    /**
     * Settles at once. With an open session: not handled (0), nothing to scroll up to, and room
     * to overscroll vertically. With no open session there is nothing to scroll or overscroll.
     */
    public GeckoResult<PanZoomController.InputResultDetail> onTouchEventForDetailResult(MotionEvent event) {
        boolean showing = session != null && session.isOpen();
        return GeckoResult.fromValue(new PanZoomController.InputResultDetail(
                0, 0, showing ? PanZoomController.OVERSCROLL_FLAG_VERTICAL : 0));
    }
}
