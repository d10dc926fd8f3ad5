// Stand-in for GeckoView (org.mozilla.geckoview), the browser engine: GeckoSessionSettings and its
// Builder, written from the project's callers.
package org.mozilla.geckoview;

/**
 * A session's settings. The user agent mode picks the User-Agent header the session's page reads
 * send; the viewport mode is held as given.
 */
public class GeckoSessionSettings {
    public static final int USER_AGENT_MODE_MOBILE = 0;
    public static final int USER_AGENT_MODE_DESKTOP = 1;
    public static final int VIEWPORT_MODE_MOBILE = 0;
    public static final int VIEWPORT_MODE_DESKTOP = 1;

    private boolean usePrivateMode;
    private int userAgentMode = USER_AGENT_MODE_MOBILE;
    private int viewportMode = VIEWPORT_MODE_MOBILE;

    GeckoSessionSettings() {
    }

    public static class Builder {
        private final GeckoSessionSettings settings = new GeckoSessionSettings();

        public Builder() {
        }

        public Builder usePrivateMode(boolean enabled) {
            settings.usePrivateMode = enabled;
            return this;
        }

        public GeckoSessionSettings build() {
            return settings;
        }
    }

    public boolean getUsePrivateMode() {
        return usePrivateMode;
    }

    public void setUserAgentMode(int mode) {
        userAgentMode = mode;
    }

    public int getUserAgentMode() {
        return userAgentMode;
    }

    public void setViewportMode(int mode) {
        viewportMode = mode;
    }

    public int getViewportMode() {
        return viewportMode;
    }

    /** The User-Agent header sent for the session's pages, after the user agent mode. */
    String userAgent() {
        return userAgentMode == USER_AGENT_MODE_DESKTOP
                ? "Mozilla/5.0 (X11; Linux x86_64) Gecko Firefox"
                : "Mozilla/5.0 (Android; Mobile) Gecko Firefox";
    }
}
