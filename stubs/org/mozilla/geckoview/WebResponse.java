// Stand-in for GeckoView (org.mozilla.geckoview), the browser engine: WebResponse, written from the
// project's callers.
package org.mozilla.geckoview;

import java.io.InputStream;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

/**
 * A response: the final address (after redirects), the status code, the headers (looked up
 * without regard to case) and the body stream, which is still open and may be null.
 */
public class WebResponse {
    public final String uri;
    public final int statusCode;
    public final Map<String, String> headers;
    public final InputStream body;

    public WebResponse(String uri, int statusCode, Map<String, String> headers, InputStream body) {
        this.uri = uri;
        this.statusCode = statusCode;
        TreeMap<String, String> copy = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        if (headers != null) copy.putAll(headers);
        this.headers = Collections.unmodifiableMap(copy);
        this.body = body;
    }
}
