// Stand-in for GeckoView (org.mozilla.geckoview), the browser engine: StorageController (stored site
// data and content permissions), written from the project's callers.
package org.mozilla.geckoview;

import android.net.Uri;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import org.mozilla.geckoview.GeckoSession.PermissionDelegate.ContentPermission;

/**
 * Keeps the content permissions that setPermission writes. The engine keeps no cookies, caches
 * or page storage here, so the clear calls only have permissions to drop. Every call settles at
 * once.
 *
 * Clear flags: 1 cookies, 2 network cache, 4 image cache, 16 DOM storage, 32 auth sessions,
 * 64 permissions, 128 site settings, 512 all. Content permissions go with 64, 128 or 512.
 */
public class StorageController {
    private static final long CLEARS_PERMISSIONS = 64L | 128L | 512L;

    private final List<ContentPermission> permissions = new ArrayList<>();

    StorageController() {
    }

    public GeckoResult<Void> clearData(long flags) {
        if ((flags & CLEARS_PERMISSIONS) != 0) {
            synchronized (permissions) {
                permissions.clear();
            }
        }
        return GeckoResult.fromValue(null);
    }

    /** Drops the data of exactly this host. */
    public GeckoResult<Void> clearDataFromHost(String host, long flags) {
        String wanted = host.toLowerCase(Locale.ROOT);
        if ((flags & CLEARS_PERMISSIONS) != 0) {
            removePermissions(permissionHost -> permissionHost.equals(wanted));
        }
        return GeckoResult.fromValue(null);
    }

    /** Drops the data of the base domain and of every host under it. */
    public GeckoResult<Void> clearDataFromBaseDomain(String baseDomain, long flags) {
        String wanted = baseDomain.toLowerCase(Locale.ROOT);
        if ((flags & CLEARS_PERMISSIONS) != 0) {
            removePermissions(permissionHost ->
                    permissionHost.equals(wanted) || permissionHost.endsWith("." + wanted));
        }
        return GeckoResult.fromValue(null);
    }

    /** Every stored permission, private-mode ones marked by their privateMode field. */
    public GeckoResult<List<ContentPermission>> getAllPermissions() {
        synchronized (permissions) {
            return GeckoResult.fromValue(new ArrayList<>(permissions));
        }
    }

    /**
     * Stores the permission with the value, replacing the entry for the same site, third party,
     * mode and kind; VALUE_PROMPT removes the entry, so the site is asked again.
     */
    public void setPermission(ContentPermission permission, int value) {
        synchronized (permissions) {
            Iterator<ContentPermission> it = permissions.iterator();
            while (it.hasNext()) {
                ContentPermission stored = it.next();
                if (Objects.equals(stored.uri, permission.uri)
                        && Objects.equals(stored.thirdPartyOrigin, permission.thirdPartyOrigin)
                        && stored.privateMode == permission.privateMode
                        && stored.permission == permission.permission) {
                    it.remove();
                }
            }
            if (value != ContentPermission.VALUE_PROMPT) {
                permissions.add(new ContentPermission(permission.uri, permission.thirdPartyOrigin,
                        permission.privateMode, permission.permission, value));
            }
        }
    }

    /** The stored permissions of a page's origin in the given mode (reported with its location). */
    List<ContentPermission> permissionsFor(String pageUri, boolean privateMode) {
        String origin = origin(pageUri);
        List<ContentPermission> found = new ArrayList<>();
        synchronized (permissions) {
            for (ContentPermission stored : permissions) {
                if (stored.privateMode == privateMode && origin.equals(origin(stored.uri))) {
                    found.add(stored);
                }
            }
        }
        return found;
    }

    private interface HostTest {
        boolean matches(String host);
    }

    private void removePermissions(HostTest test) {
        synchronized (permissions) {
            permissions.removeIf(stored -> test.matches(host(stored.uri)));
        }
    }

    private static String host(String uri) {
        String host = Uri.parse(uri).getHost();
        return host == null ? uri.toLowerCase(Locale.ROOT) : host.toLowerCase(Locale.ROOT);
    }

    private static String origin(String uri) {
        Uri parsed = Uri.parse(uri);
        if (parsed.getScheme() == null || parsed.getHost() == null) return uri;
        String port = parsed.getPort() == -1 ? "" : ":" + parsed.getPort();
        return parsed.getScheme().toLowerCase(Locale.ROOT) + "://"
                + parsed.getHost().toLowerCase(Locale.ROOT) + port;
    }
}
