/*
 * Keeps one process-wide GeckoView runtime and the open tabs keyed by id, and exposes
 * browser-level operations to the Expo module layer. Settings passed in before the runtime exists
 * are cached in fields and built into the runtime when getOrCreateRuntime first creates it. Later
 * changes are pushed to the live runtime. Creating the runtime also installs the built-in page
 * channel extension, and whenExtensionReady queues callers until that install succeeds or fails.
 * Storage, permission, download and shortcut operations each create the runtime on demand and
 * report back through callbacks. Dialogs and OS permission requests depend on the activity and
 * permissions hooks that the setters install.
 */
package app.bridge

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

import androidx.core.content.pm.ShortcutInfoCompat
import androidx.core.content.pm.ShortcutManagerCompat
import androidx.core.graphics.drawable.IconCompat
import androidx.core.view.WindowCompat
import androidx.core.view.WindowInsetsCompat
import androidx.core.view.WindowInsetsControllerCompat

import java.util.UUID

import expo.modules.kotlin.Promise

import org.json.JSONObject
import org.mozilla.geckoview.ContentBlocking
import org.mozilla.geckoview.GeckoRuntime
import org.mozilla.geckoview.GeckoRuntimeSettings
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoSession.PermissionDelegate.ContentPermission
import org.mozilla.geckoview.GeckoWebExecutor
import org.mozilla.geckoview.WebExtension
import org.mozilla.geckoview.WebRequest

import expo.modules.interfaces.permissions.Permissions
import expo.modules.kotlin.events.OnActivityResultPayload

/**
 * Owns the GeckoRuntime singleton plus a map of per-tab GeckoTab instances.
 */
object GeckoRuntimeManager {
    /** The callers that reach this object as `instance`. */
    val instance get() = this

    /**
     * Set once the built-in extension install settles. extensionReady stays true after a failure
     * too, with extension left null, so later waiters receive null at once.
     */
    private var runtime: GeckoRuntime? = null
    private var extension: WebExtension? = null
    private var extensionReady = false
    /**
     * Waiters registered before the install settles; setExtension runs each of them exactly once
     * and empties the list.
     */
    private var pendingExtensionCallbacks = mutableListOf<(WebExtension?) -> Unit>()

    // Cached runtime settings so we can reapply to a freshly-created runtime.
    private var forceUserScalable = false
    private var trackingProtectionLevel = ContentBlocking.EtpLevel.DEFAULT
    private var javaScriptEnabled = true
    /**
     * Kept between 0.25 and 2.0 by applyContentSettings; exactly 1.0 means the system's own font
     * scaling is used.
     */
    private var fontSizeFactor = 1.0f
    private var colorScheme = -1

    /**
     * These defaults return null or do nothing until the host module installs real hooks through
     * the setters below.
     */
    private var activityProvider: () -> Activity? = { null }
    private var permissionsProvider: () -> Permissions? = { null }
    private var messageHandler: (String, Map<String, Any?>) -> Unit = { _, _ -> }

    /**
     * The delegates get lambdas that read the provider fields at call time. A provider installed
     * later through setActivityProvider or setPermissionsProvider therefore still reaches
     * delegates that were built when this object was first loaded.
     */
    private val permissionDelegate = ScriptPermissionDelegate(
        activityProvider = { activityProvider() },
        permissionsProvider = { permissionsProvider() },
    )
    private val promptDelegate = GeckoPromptDelegate(activityProvider = { activityProvider() })

    /**
     * Insertion-ordered, so scans such as notifyPopupBlocked and flushAllSessions visit tabs in
     * the order they were added. Popup tabs share this map with normal tabs.
     */
    private val sessions = linkedMapOf<String, GeckoTab>()

    fun setActivityProvider(provider: () -> Activity?) { activityProvider = provider }
    fun setPermissionsProvider(provider: () -> Permissions?) { permissionsProvider = provider }
    fun setMessageHandler(handler: (String, Map<String, Any?>) -> Unit) { messageHandler = handler }

    fun getMessageHandler() = messageHandler

    /** Resets the event handler and closes every tab on the main thread. */
    fun shutdown() = MainThreadSetupAction()()

    /** Flushes every tab's session state on the main thread. */
    fun pause() = MainThreadPoster()()

    /** Hands the file picker's answer to the page's file prompt. */
    fun onActivityResult(activity: Activity, payload: OnActivityResultPayload) = ActivityPayloadHandler()(activity, payload)

    fun popupsAllowed(host: String, privateMode: Boolean, promise: Promise) =
        PopupBridge.requestPopupsAllowed(host, privateMode, BooleanCallbackInvoker(promise))

    /**
     * PopupBridge.setPopups takes allowed before privateMode, the reverse of this method's
     * parameter order.
     */
    fun setPopupsAllowed(host: String, privateMode: Boolean, allowed: Boolean, promise: Promise) =
        PopupBridge.setPopups(host, allowed, privateMode, BooleanCallbackInvoker2(promise))

    fun closeTab(tabId: String) = closeSession(tabId)

    fun applySettings(settings: Map<String, Any?>) = SettingsMapArgHandler()(arrayOf(settings))

    fun download(context: Context, url: String, privateMode: Boolean) = fetchUrlInBackground(context, url, privateMode)

    /**
     * Builds the runtime only on the first call; every later call returns the same instance
     * whatever context is passed. The application context is used so the runtime does not hold on
     * to an activity.
     */
    fun getOrCreateRuntime(context: Context): GeckoRuntime {
        val rt = runtime ?: run {
            val appContext = context.applicationContext
            val isDebuggable = (appContext.applicationInfo.flags and
                    android.content.pm.ApplicationInfo.FLAG_DEBUGGABLE) != 0
            // Cached JavaScript, color scheme, viewport and tracking values are read here, so
            // applyContentSettings calls made before any runtime existed still take effect.
            // Console output and remote debugging follow the app's debuggable flag.
            val runtimeSettings = GeckoRuntimeSettings.Builder()
                .aboutConfigEnabled(false)
                .javaScriptEnabled(javaScriptEnabled)
                .preferredColorScheme(colorScheme)
                .forceUserScalableEnabled(forceUserScalable)
                .contentBlocking(
                    ContentBlocking.Settings.Builder()
                        .enhancedTrackingProtectionLevel(trackingProtectionLevel)
                        .build()
                )
                .consoleOutput(isDebuggable)
                .remoteDebuggingEnabled(isDebuggable)
                .configFilePath("")
                .build()
            val newRuntime = GeckoRuntime.create(appContext, runtimeSettings)
            runtime = newRuntime
            // Font size is not set through the builder, so it is applied right after creation from
            // the cached factor.
            applyRuntimeSettings(newRuntime)
            promptDelegate.clearUploadCache(appContext)
            // Install the built-in page channel extension; waiting callbacks run once it settles.
            newRuntime.webExtensionController.ensureBuiltIn(
                "resource://android/assets/telrerel-bridge/",
                "bridge@telrerel.app"
            ).accept(
                { ext -> setExtension(ext) },
                { err -> Log.e("TelreRelGecko", "The page channel extension could not be installed", err); setExtension(null) }
            )
            newRuntime
        }
        return rt
    }

    /**
     * Returns an existing tab for the id unchanged and ignores privateSession; the flag only
     * matters when the tab is first created.
     */
    fun getOrCreateSession(tabId: String, privateSession: Boolean): GeckoTab {
        return sessions[tabId] ?: GeckoTab(tabId, privateSession, isPopupOrigin = false).also { sessions[tabId] = it }
    }

    /**
     * Runs the callback at once if the install has already settled, otherwise queues it for
     * setExtension. A null argument means the install failed.
     */
    fun whenExtensionReady(callback: (WebExtension?) -> Unit) {
        if (extensionReady) {
            callback(extension)
        } else {
            pendingExtensionCallbacks.add(callback)
        }
    }

    fun applyContentSettings(
        javaScript: Boolean?,
        textZoom: Float?,
        theme: String?,
        mobileViewport: Boolean?,
        trackers: String?,
    ) {
        // Each null argument leaves its cached value alone, so callers can change one setting at a
        // time. Unknown tracker strings fall back to the default level and unknown themes to the
        // system scheme.
        if (mobileViewport != null) forceUserScalable = mobileViewport
        if (trackers != null) trackingProtectionLevel = when (trackers) {
            "off" -> ContentBlocking.EtpLevel.NONE
            "strict" -> ContentBlocking.EtpLevel.STRICT
            else -> ContentBlocking.EtpLevel.DEFAULT
        }
        if (javaScript != null) javaScriptEnabled = javaScript
        // For example, 3.0 becomes 2.0 and 0.1 becomes 0.25.
        if (textZoom != null) fontSizeFactor = textZoom.coerceIn(0.25f, 2.0f)
        if (theme != null) colorScheme = when (theme) {
            "light" -> GeckoRuntimeSettings.COLOR_SCHEME_LIGHT
            "dark" -> GeckoRuntimeSettings.COLOR_SCHEME_DARK
            else -> GeckoRuntimeSettings.COLOR_SCHEME_SYSTEM
        }
        // If the runtime is already live, push changes down.
        runtime?.let { rt ->
            rt.settings.setJavaScriptEnabled(javaScriptEnabled)
            rt.settings.setPreferredColorScheme(colorScheme)
            rt.settings.setForceUserScalableEnabled(forceUserScalable)
            rt.settings.contentBlocking.setEnhancedTrackingProtectionLevel(trackingProtectionLevel)
            // Font size goes through the same helper used at creation, so the rule that 1.0 means
            // system scaling holds on both paths.
            applyRuntimeSettings(rt)
        }
    }

    /**
     * Returns false without pinning for URLs that are not http or https, when the launcher cannot
     * pin, or when the request throws. Otherwise it returns the result of requestPinShortcut.
     */
    fun pinShortcut(context: Context, url: String, title: String): Boolean {
        if (!url.startsWith("http://", ignoreCase = true) &&
            !url.startsWith("https://", ignoreCase = true)
        ) return false
        if (!ShortcutManagerCompat.isRequestPinShortcutSupported(context)) return false
        // A blank title falls back to the URL's host, or to the whole URL if it has none. The
        // label is then cut to 24 characters for the short form and 60 for the long form.
        val displayTitle = title.trim().ifEmpty { Uri.parse(url).host ?: url }
        // The tap intent carries the encoded page URL in the app's own scheme and is restricted to
        // this package.
        val tapIntent = Intent(
            Intent.ACTION_VIEW,
            Uri.parse("telrerel://open?url=${Uri.encode(url)}")
        ).setPackage(context.packageName)
        // The id comes from the URL's hash, so pinning the same URL again reuses the same shortcut
        // id.
        val shortcut = ShortcutInfoCompat.Builder(context, "page-${url.hashCode()}")
            .setShortLabel(displayTitle.take(24))
            .setLongLabel(displayTitle.take(60))
            .setIcon(IconCompat.createWithResource(context, context.applicationInfo.icon))
            .setIntent(tapIntent)
            .build()
        return try {
            ShortcutManagerCompat.requestPinShortcut(context, shortcut, null)
        } catch (_: Exception) {
            false
        }
    }

    fun notifyPopupBlocked(session: GeckoSession, url: String?) {
        // Matches by object identity against each tab's session. A session not owned by any tab is
        // ignored, and a null URL is passed on as an empty string.
        val tab = sessions.values.firstOrNull { it.getSession() === session } ?: return
        tab.notifyPopupBlocked(url ?: "")
    }

    /**
     * Clears the exact host first, then its base domain from baseDomain with the same flags. The
     * callback gets false only if the first step fails; a failure in the second step still reports
     * true.
     */
    fun clearHostData(context: Context, host: String, callback: (Boolean) -> Unit) {
        val controller = getOrCreateRuntime(context).storageController
        val flags = 512L
        controller.clearDataFromHost(host, flags).accept({
            // Also clear by base domain.
            controller.clearDataFromBaseDomain(baseDomain(host), flags).accept({
                callback(true)
            }, { callback(true) }) // partial success still counts as done
        }, { err ->
            Log.e("TelreRelGecko", "A site's data could not be cleared", err)
            callback(false)
        })
    }

    private fun baseDomain(host: String): String {
        val parts = host.lowercase().trimEnd('.').split('.')
        if (parts.size <= 2) return parts.joinToString(".")
        val secondLevel = setOf("co", "com", "org", "net", "gov", "ac", "edu")
        val keep = if (parts.last().length == 2 && parts[parts.size - 2] in secondLevel) 3 else 2
        return parts.takeLast(keep).joinToString(".")
    }

    fun clearBrowsingData(
        context: Context,
        cookies: Boolean,
        cache: Boolean,
        storage: Boolean,
        siteSettings: Boolean,
        callback: (Boolean) -> Unit
    ) {
        // StorageController clear-flag bits
        var flags = 0L
        // Each selected category adds its bits to the mask. With nothing selected, the callback
        // reports success without creating the runtime.
        if (cookies) flags = 33L
        if (cache) flags = flags or 6L
        if (storage) flags = flags or 0x10L
        if (siteSettings) flags = flags or 0xC0L
        if (flags == 0L) { callback(true); return }
        getOrCreateRuntime(context).storageController.clearData(flags).accept({ callback(true) }, { err ->
            Log.e("TelreRelGecko", "Browsing data could not be cleared", err)
            callback(false)
        })
    }

    fun getPermissionDelegate(): ScriptPermissionDelegate = permissionDelegate

    fun getPromptDelegate(): GeckoPromptDelegate = promptDelegate

    /**
     * Removing the tab before destroying it means an unknown id is a no-op and a destroyed tab is
     * never left in the map.
     */
    fun closeSession(tabId: String) {
        val tab = sessions.remove(tabId)
        tab?.destroy()
    }

    fun clearAllSessions() {
        // Works from a copy and empties the map first, so the map is already empty while the tabs
        // are being destroyed.
        val all = sessions.values.toList()
        sessions.clear()
        all.forEach { it.destroy() }
    }

    fun flushAllSessions() {
        for (tab in sessions.values) {
            tab.flushSession()
        }
    }

    /**
     * Every call makes a new tab under a random popup-prefixed id. It is registered in the shared
     * map, so closeSession, flushAllSessions and clearAllSessions also cover it.
     */
    fun openPopupSession(privateMode: Boolean): GeckoTab {
        val popupId = "popup-${UUID.randomUUID()}"
        val tab = GeckoTab(popupId, privateMode, isPopupOrigin = true)
        sessions[popupId] = tab
        return tab
    }

    /**
     * Only http and https URLs are fetched; others return silently. A non-null response is handed
     * to DownloadManager with the same private flag, and a failure is only logged with the error's
     * class name.
     */
    fun fetchUrlInBackground(context: Context, url: String, privateMode: Boolean) {
        if (!url.startsWith("http://", ignoreCase = true) &&
            !url.startsWith("https://", ignoreCase = true)) return
        // Fetch flags: private fetch in private mode, none otherwise.
        val fetchFlags = if (privateMode) 8 else 0
        val executor = GeckoWebExecutor(getOrCreateRuntime(context))
        executor.fetch(WebRequest(url), fetchFlags).accept({ response ->
            if (response != null) DownloadManager.download(response, privateMode)
        }, { err ->
            Log.w("TelreRelGecko", "A download could not be started: ${err?.javaClass?.simpleName}")
        })
    }

    /**
     * Reports the stored permissions that are not private and whose kind permissionName knows.
     * Each entry has its site, kind, an allow, deny or ask value, and a token holding the
     * permission's JSON so applyPermission can rebuild it. A failed lookup reports an empty list.
     */
    fun loadAllPermissions(context: Context, callback: (List<Map<String, String>>) -> Unit) {
        getOrCreateRuntime(context).storageController.getAllPermissions()
            .accept({ perms ->
                val results = (perms ?: emptyList())
                    .filter { !it.privateMode }
                    .mapNotNull { p ->
                        val kind = permissionName(p.permission) ?: return@mapNotNull null
                        mapOf(
                            "site" to p.uri,
                            "kind" to kind,
                            "value" to when (p.value) {
                                ContentPermission.VALUE_ALLOW -> "allow"
                                ContentPermission.VALUE_DENY  -> "deny"
                                else                          -> "ask"
                            },
                            "token" to p.toJson().toString()
                        )
                    }
                callback(results)
            }, {
                callback(emptyList())
            })
    }

    /**
     * Kinds not listed here return null and are dropped by loadAllPermissions.
     */
    private fun permissionName(gecko: Int) = when (gecko) {
        GeckoSession.PermissionDelegate.PERMISSION_GEOLOCATION          -> "location"
        GeckoSession.PermissionDelegate.PERMISSION_DESKTOP_NOTIFICATION -> "notifications"
        GeckoSession.PermissionDelegate.PERMISSION_PERSISTENT_STORAGE   -> "storage"
        GeckoSession.PermissionDelegate.PERMISSION_AUTOPLAY_AUDIBLE     -> "autoplay"
        GeckoSession.PermissionDelegate.PERMISSION_AUTOPLAY_INAUDIBLE   -> "autoplay-silent"
        GeckoSession.PermissionDelegate.PERMISSION_MEDIA_KEY_SYSTEM_ACCESS -> "protected-content"
        GeckoSession.PermissionDelegate.PERMISSION_TRACKING             -> "tracking"
        GeckoSession.PermissionDelegate.PERMISSION_STORAGE_ACCESS       -> "cross-site-cookies"
        else -> null
    }

    /**
     * Rebuilds the permission from a token made by loadAllPermissions; any value other than allow
     * or deny resets it to prompt. Returns false for a malformed token or a null parse, and true
     * once setPermission is called, without waiting for it to finish.
     */
    fun applyPermission(context: Context, token: String, value: String): Boolean {
        return try {
            val perm = ContentPermission.fromJson(JSONObject(token)) ?: return false
            val gecko = when (value) {
                "allow" -> ContentPermission.VALUE_ALLOW
                "deny"  -> ContentPermission.VALUE_DENY
                else    -> ContentPermission.VALUE_PROMPT
            }
            getOrCreateRuntime(context).storageController.setPermission(perm, gecko)
            true
        } catch (_: Exception) {
            false
        }
    }

    /**
     * Does nothing without an activity. Entering fullscreen hides the system bars and lets a swipe
     * show them briefly; leaving shows them again.
     */
    fun setFullscreen(entered: Boolean) {
        val window = activityProvider()?.window ?: return
        val insetsController = WindowCompat.getInsetsController(window, window.decorView) ?: return
        if (entered) {
            insetsController.systemBarsBehavior = WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
            insetsController.hide(WindowInsetsCompat.Type.systemBars())
        } else {
            insetsController.show(WindowInsetsCompat.Type.systemBars())
        }
    }

    /**
     * For example, a factor of 1.5 turns automatic adjustment off and sets the factor to 1.5.
     */
    private fun applyRuntimeSettings(runtime: GeckoRuntime) {
        // A factor of 1.0 leaves font scaling to the system; any other factor is applied directly.
        val useSystemScale = fontSizeFactor == 1.0f
        runtime.settings.setAutomaticFontSizeAdjustment(useSystemScale)
        if (!useSystemScale) {
            runtime.settings.setFontSizeFactor(fontSizeFactor)
        }
    }

    /**
     * Called once per runtime creation with the install result. It marks readiness before running
     * the waiters, and it copies and then clears the queue so each waiter runs once. PopupBridge
     * is attached only on success.
     */
    private fun setExtension(ext: WebExtension?) {
        extension = ext
        extensionReady = true
        if (ext != null) {
            PopupBridge.attach(ext)
        }
        val cbs = pendingExtensionCallbacks.toList()
        pendingExtensionCallbacks.clear()
        cbs.forEach { it(ext) }
    }
}
