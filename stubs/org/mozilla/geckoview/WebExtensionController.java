// Stand-in for GeckoView (org.mozilla.geckoview), the browser engine: WebExtensionController, written
// from the project's callers.
package org.mozilla.geckoview;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

/** Installs the extensions the app ships and keeps them by id. */
public class WebExtensionController {
    private static final String APP_ASSETS = "resource://android/assets/";

    private final Context context;
    private final Map<String, WebExtension> installed = new HashMap<>();

    WebExtensionController(Context context) {
        this.context = context;
    }

    /**
     * Settles at once: with the extension when its location is in the app's assets
     * (resource://android/assets/...) and a manifest.json that parses as JSON is there, otherwise
     * with the error. An id already installed settles with the same extension.
     */
    public GeckoResult<WebExtension> ensureBuiltIn(String uri, String id) {
        synchronized (installed) {
            WebExtension known = installed.get(id);
            if (known != null) return GeckoResult.fromValue(known);
        }
        if (uri == null || !uri.startsWith(APP_ASSETS)) {
            return GeckoResult.fromException(
                    new IllegalArgumentException("Not a location in the app's assets: " + uri));
        }
        String folder = uri.substring(APP_ASSETS.length());
        String manifest = folder.isEmpty() || folder.endsWith("/")
                ? folder + "manifest.json" : folder + "/manifest.json";
        try (InputStream input = context.getAssets().open(manifest)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = input.read(buffer)) != -1) bytes.write(buffer, 0, read);
            new JSONObject(new String(bytes.toByteArray(), StandardCharsets.UTF_8));
        } catch (Exception error) {
            return GeckoResult.fromException(error);
        }
        WebExtension extension = new WebExtension(uri, id);
        synchronized (installed) {
            installed.put(id, extension);
        }
        return GeckoResult.fromValue(extension);
    }
}
