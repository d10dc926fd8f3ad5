// Stand-in for GeckoView (org.mozilla.geckoview), the browser engine: WebRequestError, written from
// the project's callers.
package org.mozilla.geckoview;

/**
 * Why a load or a fetch failed. The codes and categories mean what the project's error table
 * says they mean.
 */
public class WebRequestError extends Exception {
    private static final long serialVersionUID = 1L;

    // Categories.
    static final int CATEGORY_UNKNOWN = 1;
    static final int CATEGORY_SECURITY = 2;
    static final int CATEGORY_NETWORK = 3;
    static final int CATEGORY_URI = 5;

    // Codes.
    static final int ERROR_UNKNOWN = 17;
    static final int ERROR_SECURITY_SSL = 34;
    static final int ERROR_NET_INTERRUPT = 35;
    static final int ERROR_UNKNOWN_HOST = 37;
    static final int ERROR_SECURITY_BAD_CERT = 50;
    static final int ERROR_NET_TIMEOUT = 51;
    static final int ERROR_MALFORMED_URI = 53;
    static final int ERROR_CONNECTION_REFUSED = 67;
    static final int ERROR_UNKNOWN_PROTOCOL = 69;
    static final int ERROR_REDIRECT_LOOP = 99;
    static final int ERROR_NET_RESET = 147;

    public final int code;
    public final int category;

    public WebRequestError(int code, int category) {
        this(code, category, null);
    }

    WebRequestError(int code, int category, Throwable cause) {
        super("Request failed with code " + code + " (category " + category + ")", cause);
        this.code = code;
        this.category = category;
    }
}
