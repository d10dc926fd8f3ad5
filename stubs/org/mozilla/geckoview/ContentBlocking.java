// Stand-in for GeckoView (org.mozilla.geckoview), the browser engine: ContentBlocking (tracking
// protection levels and settings), written from the project's callers.
package org.mozilla.geckoview;

public class ContentBlocking {
    private ContentBlocking() {
    }

    /** Enhanced tracking protection levels. */
    public static class EtpLevel {
        public static final int NONE = 0;
        public static final int DEFAULT = 1;
        public static final int STRICT = 2;

        protected EtpLevel() {
        }
    }

    /** The runtime's content blocking settings; the level is held as given. */
    public static class Settings {
        private int enhancedTrackingProtectionLevel = EtpLevel.DEFAULT;

        Settings() {
        }

        public Settings setEnhancedTrackingProtectionLevel(int level) {
            enhancedTrackingProtectionLevel = level;
            return this;
        }

        public int getEnhancedTrackingProtectionLevel() {
            return enhancedTrackingProtectionLevel;
        }

        public static class Builder {
            private final Settings settings = new Settings();

            public Builder() {
            }

            public Builder enhancedTrackingProtectionLevel(int level) {
                settings.enhancedTrackingProtectionLevel = level;
                return this;
            }

            public Settings build() {
                return settings;
            }
        }
    }
}
