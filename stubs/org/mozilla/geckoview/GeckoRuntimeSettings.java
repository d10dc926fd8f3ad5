// Stand-in for GeckoView (org.mozilla.geckoview), the browser engine: GeckoRuntimeSettings and its
// Builder, written from the project's callers.
package org.mozilla.geckoview;

/** The runtime's settings; they are held as given (the stand-in draws no pages, so runs no script). */
public class GeckoRuntimeSettings {
    /** Follow the system's colour scheme. */
    public static final int COLOR_SCHEME_SYSTEM = -1;
    public static final int COLOR_SCHEME_LIGHT = 0;
    public static final int COLOR_SCHEME_DARK = 1;

    private boolean aboutConfigEnabled;
    private boolean javaScriptEnabled = true;
    private int preferredColorScheme = COLOR_SCHEME_SYSTEM;
    private boolean forceUserScalableEnabled;
    private ContentBlocking.Settings contentBlocking = new ContentBlocking.Settings.Builder().build();
    private boolean consoleOutput;
    private boolean remoteDebuggingEnabled;
    private String configFilePath;
    private boolean automaticFontSizeAdjustment = true;
    private float fontSizeFactor = 1.0f;

    GeckoRuntimeSettings() {
    }

    public static class Builder {
        private final GeckoRuntimeSettings settings = new GeckoRuntimeSettings();

        public Builder() {
        }

        public Builder aboutConfigEnabled(boolean enabled) {
            settings.aboutConfigEnabled = enabled;
            return this;
        }

        public Builder javaScriptEnabled(boolean enabled) {
            settings.javaScriptEnabled = enabled;
            return this;
        }

        public Builder preferredColorScheme(int scheme) {
            settings.preferredColorScheme = scheme;
            return this;
        }

        public Builder forceUserScalableEnabled(boolean enabled) {
            settings.forceUserScalableEnabled = enabled;
            return this;
        }

        public Builder contentBlocking(ContentBlocking.Settings contentBlocking) {
            settings.contentBlocking = contentBlocking;
            return this;
        }

        public Builder consoleOutput(boolean enabled) {
            settings.consoleOutput = enabled;
            return this;
        }

        public Builder remoteDebuggingEnabled(boolean enabled) {
            settings.remoteDebuggingEnabled = enabled;
            return this;
        }

        public Builder configFilePath(String path) {
            settings.configFilePath = path;
            return this;
        }

        /**
         * Returns the builder's own instance, so builder calls made after build still change it;
         * GeckoView's build returns a separate copy.
         */
        public GeckoRuntimeSettings build() {
            return settings;
        }
    }

    public GeckoRuntimeSettings setJavaScriptEnabled(boolean enabled) {
        javaScriptEnabled = enabled;
        return this;
    }

    public boolean getJavaScriptEnabled() {
        return javaScriptEnabled;
    }

    public GeckoRuntimeSettings setPreferredColorScheme(int scheme) {
        preferredColorScheme = scheme;
        return this;
    }

    public int getPreferredColorScheme() {
        return preferredColorScheme;
    }

    public GeckoRuntimeSettings setForceUserScalableEnabled(boolean enabled) {
        forceUserScalableEnabled = enabled;
        return this;
    }

    public boolean getForceUserScalableEnabled() {
        return forceUserScalableEnabled;
    }

    public ContentBlocking.Settings getContentBlocking() {
        return contentBlocking;
    }

    public GeckoRuntimeSettings setAutomaticFontSizeAdjustment(boolean enabled) {
        automaticFontSizeAdjustment = enabled;
        return this;
    }

    public boolean getAutomaticFontSizeAdjustment() {
        return automaticFontSizeAdjustment;
    }

    /**
     * Stores any factor, negative ones too, whatever the automatic setting; GeckoView's setter
     * throws on a negative factor or while automatic adjustment is on.
     */
    public GeckoRuntimeSettings setFontSizeFactor(float factor) {
        fontSizeFactor = factor;
        return this;
    }

    public float getFontSizeFactor() {
        return fontSizeFactor;
    }

    public boolean getAboutConfigEnabled() {
        return aboutConfigEnabled;
    }

    public boolean getConsoleOutput() {
        return consoleOutput;
    }

    public boolean getRemoteDebuggingEnabled() {
        return remoteDebuggingEnabled;
    }

    public String getConfigFilePath() {
        return configFilePath;
    }
}
