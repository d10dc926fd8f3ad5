// Stand-in for GeckoView (org.mozilla.geckoview), the browser engine: WebRequest, written from the
// project's callers.
package org.mozilla.geckoview;

/** A GET request for GeckoWebExecutor.fetch. */
public class WebRequest {
    public final String uri;

    public WebRequest(String uri) {
        this.uri = uri;
    }
}
