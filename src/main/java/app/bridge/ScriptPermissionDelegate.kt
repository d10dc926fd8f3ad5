/*
 * Answers GeckoView's three kinds of permission request. Android OS permissions go through the
 * Expo permissions provider and are granted only if every returned status is granted. Content
 * permissions are allowed, denied or shown as an Allow or Block dialog depending on their type,
 * and camera or microphone requests always show a dialog. Both providers are read on each request,
 * so a missing hook leads to rejection rather than a prompt.
 */
package app.bridge

import android.app.Activity
import android.app.AlertDialog
import android.net.Uri

import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoSession

import expo.modules.interfaces.permissions.Permissions
import expo.modules.interfaces.permissions.PermissionsStatus

/**
 * Grants or rejects Gecko permission requests.
 * Location, protected content, cross-site cookies and media show a confirm dialog
 * with "Allow" and "Block" buttons.
 */
class ScriptPermissionDelegate(
    private val activityProvider: () -> Activity?,
    private val permissionsProvider: () -> Permissions?,
) : GeckoSession.PermissionDelegate {

    override fun onAndroidPermissionsRequest(
        session: GeckoSession,
        permissions: Array<out String>?,
        callback: GeckoSession.PermissionDelegate.Callback
    ) {
        val provider = permissionsProvider()
        // A null or empty list, or no provider, is rejected at once; a provider call that throws
        // is also rejected.
        if (permissions.isNullOrEmpty() || provider == null) {
            callback.reject()
            return
        }
        try {
            provider.askForPermissions({ resultMap ->
                val allGranted = resultMap.values.all { it.status == PermissionsStatus.GRANTED }
                if (allGranted) callback.grant() else callback.reject()
            }, *permissions)
        } catch (_: Exception) { callback.reject() }
    }

    override fun onContentPermissionRequest(
        session: GeckoSession,
        perm: GeckoSession.PermissionDelegate.ContentPermission
    ): GeckoResult<Int>? {
        val requestingHost = extractHost(perm.uri)
        // Silent autoplay and persistent storage are allowed without asking. Location, protected
        // content and cross-site storage access ask the user, and every other kind is denied.
        return when (perm.permission) {
            GeckoSession.PermissionDelegate.PERMISSION_AUTOPLAY_INAUDIBLE -> GeckoResult.fromValue(GeckoSession.PermissionDelegate.ContentPermission.VALUE_ALLOW)
            GeckoSession.PermissionDelegate.PERMISSION_PERSISTENT_STORAGE -> GeckoResult.fromValue(GeckoSession.PermissionDelegate.ContentPermission.VALUE_ALLOW)
            GeckoSession.PermissionDelegate.PERMISSION_GEOLOCATION -> showPermissionPrompt("Allow $requestingHost to know your location?")
            GeckoSession.PermissionDelegate.PERMISSION_MEDIA_KEY_SYSTEM_ACCESS -> showPermissionPrompt("Allow $requestingHost to play protected content?")
            // Names the host of the third-party origin when one is present, otherwise the host of
            // the requesting page.
            GeckoSession.PermissionDelegate.PERMISSION_STORAGE_ACCESS -> showPermissionPrompt("Allow ${extractHost(perm.thirdPartyOrigin ?: perm.uri)} to use its cookies and site data while you are on $requestingHost?")
            else -> GeckoResult.fromValue(GeckoSession.PermissionDelegate.ContentPermission.VALUE_DENY)
        }
    }

    override fun onMediaPermissionRequest(
        session: GeckoSession,
        uri: String,
        video: Array<out GeckoSession.PermissionDelegate.MediaSource>?,
        audio: Array<out GeckoSession.PermissionDelegate.MediaSource>?,
        callback: GeckoSession.PermissionDelegate.MediaCallback
    ) {
        val activity = activityProvider()
        // Only the first camera source and the first microphone source are offered, and other
        // source types are ignored. A request with neither, or with no activity, is rejected.
        val videoSource = video?.firstOrNull { it.source == GeckoSession.PermissionDelegate.MediaSource.SOURCE_CAMERA }
        val audioSource = audio?.firstOrNull { it.source == GeckoSession.PermissionDelegate.MediaSource.SOURCE_MICROPHONE }
        if (activity == null || (videoSource == null && audioSource == null)) {
            callback.reject()
            return
        }
        val host = extractHost(uri)
        val mediaNames = if (videoSource != null && audioSource != null) "camera and microphone"
            else if (videoSource != null) "camera" else "microphone"

        // Clicking a button also dismisses the dialog, so this flag stops the dismiss listener
        // from rejecting after a grant or a block.
        var handled = false
        AlertDialog.Builder(activity)
            .setMessage("Allow $host to use your $mediaNames?")
            .setPositiveButton("Allow") { _, _ ->
                handled = true
                callback.grant(videoSource, audioSource)
            }
            .setNegativeButton("Block") { _, _ ->
                handled = true
                callback.reject()
            }
            .setOnDismissListener {
                if (!handled) callback.reject()
            }
            .show()
    }

    /**
     * Falls back to the input when there is no host, such as a bare example.com without a scheme,
     * or when parsing throws.
     */
    private fun extractHost(uriOrHost: String): String {
        return try { Uri.parse(uriOrHost).host ?: uriOrHost } catch (_: Exception) { uriOrHost }
    }

    /**
     * Denies at once without an activity. Otherwise the result completes from the dialog: Allow
     * gives allow, Block gives deny, and dismissing without a button gives prompt.
     */
    private fun showPermissionPrompt(message: String): GeckoResult<Int> {
        val activity = activityProvider()
        if (activity == null) {
            return GeckoResult.fromValue(GeckoSession.PermissionDelegate.ContentPermission.VALUE_DENY)
        }
        val result = GeckoResult<Int>()
        // This is the same guard as in onMediaPermissionRequest, so the result is completed only
        // once.
        var handled = false
        AlertDialog.Builder(activity)
            .setMessage(message)
            .setPositiveButton("Allow") { _, _ ->
                handled = true
                result.complete(GeckoSession.PermissionDelegate.ContentPermission.VALUE_ALLOW)
            }
            .setNegativeButton("Block") { _, _ ->
                handled = true
                result.complete(GeckoSession.PermissionDelegate.ContentPermission.VALUE_DENY)
            }
            .setOnDismissListener {
                if (!handled) result.complete(GeckoSession.PermissionDelegate.ContentPermission.VALUE_PROMPT)
            }
            .show()
        return result
    }
}
