// Stand-in for GeckoView (org.mozilla.geckoview), the browser engine: GeckoRuntime, written from the
// project's callers.
package org.mozilla.geckoview;

import android.content.Context;

/** The engine instance: its settings, its built-in extensions and its stored site data. */
public class GeckoRuntime {
    private final Context context;
    private final GeckoRuntimeSettings settings;
    private final WebExtensionController webExtensionController;
    private final StorageController storageController = new StorageController();

    private GeckoRuntime(Context context, GeckoRuntimeSettings settings) {
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.settings = settings;
        this.webExtensionController = new WebExtensionController(this.context);
    }

    public static GeckoRuntime create(Context context, GeckoRuntimeSettings settings) {
        return new GeckoRuntime(context, settings);
    }

    public GeckoRuntimeSettings getSettings() {
        return settings;
    }

    public WebExtensionController getWebExtensionController() {
        return webExtensionController;
    }

    public StorageController getStorageController() {
        return storageController;
    }
}
