/*
 * Registers an Expo native module named GeckoEngine. It passes JavaScript calls to the shared
 * GeckoRuntimeManager and DownloadManager singletons and defines a GeckoEngineView component with
 * props, events and per-view functions. OnCreate wires the runtime manager to this module through
 * lambdas that look up the current activity, permissions and event sink each time they are called,
 * so browsing functions depend on it having run first. Functions that touch views, activities or
 * the runtime are pinned to the main queue, and the rest use the default async queue. Several
 * functions finish through a Promise handed into a callback instead of returning a value.
 */
package app.bridge

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.os.Build
import android.provider.Settings

import app.telrerel.gecko.GeckoEngineView

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.Queue
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.security.MessageDigest

/**
 * Expo native module exposing the Gecko engine view together with
 * app-level browsing, download, update and integrity functions.
 */
class GeckoEngineModule : Module() {

  /**
   * Resolved on every access, so it always reflects the current React context; any function that
   * reads it before a context exists rejects with ERR_NO_CONTEXT instead of continuing with null.
   */
  private val context: Context
    get() = appContext.reactContext ?: throw CodedException("ERR_NO_CONTEXT", "The app is not ready", null)

  override fun definition() = ModuleDefinition {
    Name("GeckoEngine")

    // Events
    Events("onDownload", "onUpdateProgress")

    OnCreate {
      // Lambdas are stored rather than values, so the manager sees the activity and permissions
      // current at the moment it invokes them, not those present when the module was created.
      GeckoRuntimeManager.instance.setActivityProvider(ActivityProvider(this@GeckoEngineModule))
      GeckoRuntimeManager.instance.setPermissionsProvider { appContext.permissions }
      // Runtime messages are forwarded unchanged as module events, with both the event name and
      // the body chosen by the manager.
      GeckoRuntimeManager.instance.setMessageHandler(EventEmitter(this@GeckoEngineModule))
      // If no React context exists yet, download manager initialisation is skipped without error,
      // and nothing in this module retries it later.
      appContext.reactContext?.let { ctx ->
        DownloadManager.instance.init(ctx)
      }
    }
    OnDestroy {
      GeckoRuntimeManager.instance.shutdown()
    }
    OnActivityEntersBackground {
      // Backgrounding pauses the runtime, and no matching foreground hook is registered in this
      // module.
      GeckoRuntimeManager.instance.pause()
    }

    // Activity results are forwarded untouched, so the runtime manager can match them to whatever
    // request it started.
    OnActivityResult { activity, payload ->
      GeckoRuntimeManager.instance.onActivityResult(activity, payload)
    }

    // Reports the package name, the debuggable flag, signer fingerprints and the installer. Each
    // lookup fails softly, so the promise resolves with partial data rather than rejecting.
    AsyncFunction("integrity") {
      val ctx = context
      val pm = ctx.packageManager
      val pkg = ctx.packageName

      // SHA-256 fingerprints of the signing certificates
      val signers = mutableListOf<String>()
      // Any exception leaves signers holding whatever was added before the throw, which may be
      // nothing.
      try {
        // On API 28 and later, a multi-signer package reports its current signers and otherwise
        // the certificate history, which may hold several entries. Earlier releases use the
        // deprecated signatures array, and a null result on either path becomes an empty array.
        val signatures: Array<Signature> = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
          val info = pm.getPackageInfo(pkg, PackageManager.GET_SIGNING_CERTIFICATES).signingInfo
          if (info == null) emptyArray() else if (info.hasMultipleSigners()) info.apkContentsSigners else info.signingCertificateHistory
        } else {
          @Suppress("DEPRECATION") pm.getPackageInfo(pkg, PackageManager.GET_SIGNATURES).signatures ?: emptyArray()
        }
        for (s in signatures) {
          // Each certificate's encoded bytes are hashed and written as lowercase hex with no
          // separators. For example, bytes 0x0A and 0xFF become "0aff", so every SHA-256
          // fingerprint is 64 characters long.
          val digest = MessageDigest.getInstance("SHA-256").digest(s.toByteArray())
          signers.add(digest.joinToString("") { "%02x".format(it) })
        }
      } catch (_: Exception) {}

      val installer = try {
        // API 30 and later read the install source info, while older releases use the deprecated
        // call; the result is null when the installer is unknown or the lookup throws.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) pm.getInstallSourceInfo(pkg).installingPackageName
        else @Suppress("DEPRECATION") pm.getInstallerPackageName(pkg)
      } catch (_: Exception) { null }

      val debuggable = (ctx.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0

      mapOf(
        "packageName" to pkg,
        "debuggable" to debuggable,
        "signers" to signers,
        "installer" to installer,
      )
    }

    AsyncFunction("developerSettings") {
      val ctx = context
      val resolver = ctx.contentResolver

      // Missing keys default to 0 and any lookup error counts as disabled, so a flag is true only
      // when the global setting exists and is non-zero.
      fun isSettingEnabled(key: String): Boolean = try {
        Settings.Global.getInt(resolver, key, 0) != 0
      } catch (_: Exception) {
        false
      }

      val debugApp = try {
        // True only when the global debug_app setting names exactly this package; an absent
        // setting returns null and compares false.
        Settings.Global.getString(resolver, "debug_app") == ctx.packageName
      } catch (_: Exception) {
        false
      }

      mapOf(
        "developerOptions" to isSettingEnabled("development_settings_enabled"),
        "usbDebugging" to isSettingEnabled("adb_enabled"),
        "debugApp" to debugApp,
      )
    }

    AsyncFunction("openDeveloperSettings") {
      // Prefers the current activity. When it falls back to the application context,
      // FLAG_ACTIVITY_NEW_TASK is added below, because a non-activity context needs it to start an
      // activity.
      val ctx = appContext.currentActivity ?: context
      val actions = listOf(
        Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS,
        Settings.ACTION_SETTINGS,
      )
      var launched = false

      // Tries the developer options screen first and falls back to the general settings screen if
      // that launch throws. The call resolves true on the first success and false if both attempts
      // throw.
      for (action in actions) {
        val intent = Intent(action)
        if (ctx !is Activity) {
          intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
        try {
          ctx.startActivity(intent)
          launched = true
          break
        } catch (_: Exception) {
          // Try the next settings target.
        }
      }

      launched
    }.runOnQueue(Queue.MAIN)

    AsyncFunction("installedVersion") {
      AppUpdater.getVersionInfo(context)
    }

    // Progress goes out as onUpdateProgress events; the promise settles only when the completion
    // callback fires, resolving on success and rejecting with the failure's code otherwise.
    AsyncFunction("downloadUpdate") { url: String, sha256: String, promise: Promise ->
      AppUpdater.startDownload(context, url, sha256, ProgressReporter, ErrorCallback(promise))
    }

    AsyncFunction("cancelUpdate") {
      AppUpdater.instance.cancel()
    }

    // Runs on the main queue and passes the current activity, which may be null.
    AsyncFunction("installUpdate") {
      AppUpdater.install(context, appContext.currentActivity)
    }.runOnQueue(Queue.MAIN)

    AsyncFunction("discardUpdate") {
      AppUpdater.cleanUp(context)
    }

    // This function and the three that follow each delegate to DeviceKeys and return its result
    // unchanged.
    AsyncFunction("deviceAttest") { challenge: String ->
      DeviceKeys.attestKey(challenge)
    }

    AsyncFunction("deviceSign") { payload: String ->
      DeviceKeys.signWithDeviceKey(payload)
    }

    AsyncFunction("deviceEphemeral") {
      DeviceKeys.createSession()
    }

    AsyncFunction("deviceOpen") { deviceId: String, softwareVersion: String, androidVersion: String, hardwareModel: String, updaterTrack: String ->
      DeviceKeys.openSealed(
        deviceId,
        softwareVersion,
        androidVersion,
        hardwareModel,
        updaterTrack,
      )
    }

    // Resolving or rejecting the promise is left entirely to the runtime manager.
    AsyncFunction("popupsAllowed") { host: String, privateMode: Boolean, promise: Promise ->
      GeckoRuntimeManager.instance.popupsAllowed(host, privateMode, promise)
    }.runOnQueue(Queue.MAIN)

    AsyncFunction("setPopupsAllowed") { host: String, privateMode: Boolean, allowed: Boolean, promise: Promise ->
      GeckoRuntimeManager.instance.setPopupsAllowed(host, privateMode, allowed, promise)
    }.runOnQueue(Queue.MAIN)

    AsyncFunction("closeTab") { tabId: String ->
      GeckoRuntimeManager.instance.closeTab(tabId)
    }.runOnQueue(Queue.MAIN)

    // Only an explicit true includes a category; an absent or false key skips it. For example,
    // {cookies: true} clears cookies alone. The promise resolves with null once the manager's
    // completion callback reports success, and rejects with ERR_CLEAR_DATA when it reports failure.
    AsyncFunction("clearBrowsingData") { options: Map<String, Boolean>, promise: Promise ->
      GeckoRuntimeManager.instance.clearBrowsingData(
        context,
        options["cookies"] == true,
        options["cache"] == true,
        options["siteData"] == true,
        options["permissions"] == true,
        ClearDataCallback(promise),
      )
    }.runOnQueue(Queue.MAIN)

    AsyncFunction("applySettings") { settings: Map<String, Any?> ->
      GeckoRuntimeManager.instance.applySettings(settings)
    }.runOnQueue(Queue.MAIN)

    AsyncFunction("download") { url: String, privateMode: Boolean ->
      GeckoRuntimeManager.instance.download(context, url, privateMode)
    }.runOnQueue(Queue.MAIN)

    AsyncFunction("pinShortcut") { launchUri: String, siteTitle: String ->
      GeckoRuntimeManager.instance.pinShortcut(context, launchUri, siteTitle)
    }.runOnQueue(Queue.MAIN)

    // Unlike deleteDownload, cancelling needs no context and runs on the default queue.
    AsyncFunction("cancelDownload", { id: String ->
      DownloadManager.instance.cancel(id)
    })

    AsyncFunction("deleteDownload") { id: String ->
        DownloadManager.instance.delete(context, id)
    }

    AsyncFunction("shareDownload") { id: String, subject: String? ->
      DownloadManager.instance.shareFile(context, id, subject)
    }.runOnQueue(Queue.MAIN)

    // Permissions are loaded asynchronously, and whatever the loader passes to its callback
    // becomes the promise's value.
    AsyncFunction("sitePermissions") { promise: Promise ->
      GeckoRuntimeManager.instance.loadAllPermissions(context) { promise.resolve(it) }
    }.runOnQueue(Queue.MAIN)

    AsyncFunction("setSitePermission") { host: String, permJson: String ->
      GeckoRuntimeManager.instance.applyPermission(context, host, permJson)
    }.runOnQueue(Queue.MAIN)

    // Resolves with null only after clearHostData signals that it has finished, and rejects with
    // ERR_CLEAR_SITE when it failed.
    AsyncFunction("clearSiteData") { host: String, promise: Promise ->
      GeckoRuntimeManager.instance.clearHostData(context, host, ClearSiteCallback(promise))
    }.runOnQueue(Queue.MAIN)

    AsyncFunction("openDownload") { id: String, mode: String? ->
      DownloadManager.instance.openFile(context, id, mode)
    }.runOnQueue(Queue.MAIN)

    // Declarative view with props, events and imperative view functions
    View(GeckoEngineView::class) {
      // Events
      Events(
        "onNavigation", "onLoadStart", "onLoadProgress", "onLoadEnd", "onLoadError", "onCrash",
        "onPageMessage", "onOpenWindow", "onCloseRequest", "onBlockedNavigation", "onSessionState",
        "onSecurity", "onContextMenu", "onFullScreen", "onPopupBlocked", "onPullRefresh"
      )

      // Props
      Prop("tabId") { view: GeckoEngineView, tabId: String? ->
        view.tabId = tabId
      }
      // A null from JavaScript is treated as false, here and in the other boolean props below.
      Prop("privateMode") { view: GeckoEngineView, privateMode: Boolean? ->
        view.privateMode = privateMode == true
      }
      Prop("initialUrl") { view: GeckoEngineView, initialUrl: String? ->
        view.initialUrl = initialUrl
      }
      Prop("restoreState") { view: GeckoEngineView, restoreState: String? ->
        view.restoreState = restoreState
      }
      Prop("bootstrapScript") { view: GeckoEngineView, bootstrapScript: String? ->
        view.bootstrapScript = bootstrapScript
      }
      Prop("active") { view: GeckoEngineView, active: Boolean? ->
        view.active = active == true
      }
      Prop("desktopMode") { view: GeckoEngineView, desktopMode: Boolean? ->
        view.desktopMode = desktopMode == true
      }
      Prop("pullToRefresh") { view: GeckoEngineView, pullToRefresh: Boolean? ->
        view.pullToRefresh = pullToRefresh == true
      }

      // Releases the view's tab when the native view is destroyed.
      OnViewDestroys { view: GeckoEngineView ->
        view.releaseTab()
      }

      // -- Navigation actions --
      AsyncFunction("loadUrl", { view: GeckoEngineView, url: String ->
        view.loadUrlInternal(url)
      })
      AsyncFunction("goBack", { view: GeckoEngineView ->
        view.goBackInternal()
      })

      AsyncFunction("goForward", { view: GeckoEngineView ->
        view.goForwardInternal()
      })

      AsyncFunction("reload", { view: GeckoEngineView ->
        view.reloadInternal()
      })

      AsyncFunction("stop", { view: GeckoEngineView ->
        view.stopInternal()
      })

      AsyncFunction("reloadAndRun") { view: GeckoEngineView, source: String ->
        view.reloadAndRun(source)
      }

      AsyncFunction("clearStartScript") { view: GeckoEngineView ->
        view.clearStartScript()
      }

      AsyncFunction("evaluateJavaScript") { view: GeckoEngineView, js: String ->
        view.evaluate(js)
      }

      // The query may be null, and the view settles the promise itself.
      AsyncFunction("findInPage") { view: GeckoEngineView, query: String?, forward: Boolean, matchCase: Boolean, promise: Promise ->
        view.findInPage(query, forward, matchCase, promise)
      }

      AsyncFunction("clearFind") { view: GeckoEngineView ->
        view.clearFind()
      }

      AsyncFunction("setDesktopMode") { view: GeckoEngineView, enabled: Boolean ->
        view.applyDesktopOverride(enabled)
      }

      AsyncFunction("exitFullScreen") { view: GeckoEngineView ->
        view.exitFullScreenInternal()
      }

      // Called after each batch of prop updates has been delivered through the setters above.
      OnViewDidUpdateProps { view: GeckoEngineView ->
        view.applyProps()
      }
    }
  }
}
