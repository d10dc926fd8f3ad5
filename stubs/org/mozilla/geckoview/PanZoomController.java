// Stand-in for GeckoView (org.mozilla.geckoview), the browser engine: PanZoomController (the flags and
// the input result detail of a touch), written from the project's callers.
package org.mozilla.geckoview;

public final class PanZoomController {
    /** The page can still scroll up. */
    public static final int SCROLLABLE_FLAG_TOP = 1;
    /** The page can overscroll vertically. */
    public static final int OVERSCROLL_FLAG_VERTICAL = 2;

    private PanZoomController() {
    }

    /**
     * How the engine handled a touch: handledResult 0 unhandled, 1 handled by panning and zooming,
     * 2 taken by the page's content, 3 ignored; the scrollable and overscroll directions are
     * bit sets of the flags above.
     */
    public static class InputResultDetail {
        private final int handledResult;
        private final int scrollableDirections;
        private final int overscrollDirections;

        public InputResultDetail(int handledResult, int scrollableDirections, int overscrollDirections) {
            this.handledResult = handledResult;
            this.scrollableDirections = scrollableDirections;
            this.overscrollDirections = overscrollDirections;
        }

        public int handledResult() {
            return handledResult;
        }

        public int scrollableDirections() {
            return scrollableDirections;
        }

        public int overscrollDirections() {
            return overscrollDirections;
        }
    }
}
