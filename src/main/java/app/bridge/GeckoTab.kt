/*
 * Wraps one GeckoView session as a browser tab and turns its navigation, progress, content and
 * extension-port callbacks into named events, each with a detail map, passed to a single
 * TabListener. Loads and restores open the session against the shared runtime, then wait until the
 * shared web extension is ready; until then only the latest such action is held. Page source
 * strings reach the page over a port that the page's top-level frame connects, and a queued source
 * is delivered on connect if its 30-second window has not passed. Session state is reported after
 * a 1.5-second batching delay, or at once after flushSession, and never in private mode. After
 * destroy, events stop and most commands do nothing.
 */
package app.bridge

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import app.telrerel.gecko.GeckoEngineView
import org.json.JSONObject
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoSessionSettings
import org.mozilla.geckoview.WebExtension
import org.mozilla.geckoview.WebRequestError
import org.mozilla.geckoview.WebResponse

/**
 * isPopupOrigin seeds loadStarted, so a tab whose session was handed to GeckoView from
 * onNewSession ignores restoreSession.
 */
class GeckoTab(
  private val tabId: String,
  private val privateMode: Boolean,
  isPopupOrigin: Boolean
) {
  /**
   * Sent to every port that connects, so each new connection from the page receives it again,
   * ahead of any queued source.
   */
  var initialSource: String? = null
  var engineView: GeckoEngineView? = null
  private var url = ""
  private var title = ""
  private var canGoBack = false
  private var canGoForward = false
  private var sessionState: String? = null
  private var desktopMode = false
  /**
   * True while a delayed state report is scheduled; further state changes only update sessionState
   * until it runs.
   */
  private var stateSavePending = false
  /**
   * Set by flushSession so the next state callback is reported at once instead of being batched.
   */
  private var flushing = false
  private var pendingSource: String? = null
  /**
   * An elapsedRealtime timestamp in milliseconds, compared in onConnect.
   */
  private var pendingSourceDeadline: Long = 0L
  private var port: WebExtension.Port? = null
  private var loadStarted = isPopupOrigin

  private val session = GeckoSession(
    GeckoSessionSettings.Builder()
      .usePrivateMode(privateMode)
      .build()
  )
  /**
   * Delayed state reports run on the main thread, and destroy removes any that are still waiting.
   */
  private val handler = Handler(Looper.getMainLooper())
  private var listener: TabListener? = null
  private var destroyed = false
  private var extensionReady = false
  /**
   * Holds at most one action; a second call before the extension is ready replaces the first.
   */
  private var pendingAction: (() -> Unit)? = null

  private val navigationDelegate = object : GeckoSession.NavigationDelegate {
    override fun onLocationChange(
      session: GeckoSession,
      url: String?,
      perms: MutableList<GeckoSession.PermissionDelegate.ContentPermission>,
      hasUserGesture: Boolean
    ) {
      this@GeckoTab.url = url ?: ""
      emitNavigation()
    }

    override fun onCanGoBack(session: GeckoSession, canGoBack: Boolean) {
      this@GeckoTab.canGoBack = canGoBack
      emitNavigation()
    }

    override fun onCanGoForward(session: GeckoSession, canGoForward: Boolean) {
      this@GeckoTab.canGoForward = canGoForward
      emitNavigation()
    }

    override fun onLoadRequest(
      session: GeckoSession,
      request: GeckoSession.NavigationDelegate.LoadRequest
    ): GeckoResult<org.mozilla.geckoview.AllowOrDeny>? {
      val uri = request.uri
      // Top-level loads must be http or https, plus exactly about:blank; "about:config" or
      // "mailto:x" are denied and reported as onBlockedNavigation with the gesture flag.
      return if (!SiteHelper.isHttpUrl(uri) && uri != "about:blank") {
        emitTabEvent(
          "onBlockedNavigation",
          mapOf(
            "url" to uri,
            "userGesture" to request.hasUserGesture
          )
        )
        GeckoResult.deny()
      } else {
        GeckoResult.allow()
      }
    }

    override fun onSubframeLoadRequest(
      session: GeckoSession,
      request: GeckoSession.NavigationDelegate.LoadRequest
    ): GeckoResult<org.mozilla.geckoview.AllowOrDeny>? {
      // Subframes are looser than top-level loads: about:, data: and blob: are also allowed.
      return if (SiteHelper.isAllowedUrl(request.uri)) {
        GeckoResult.allow()
      } else {
        GeckoResult.deny()
      }
    }

    override fun onNewSession(
      session: GeckoSession,
      uri: String
    ): GeckoResult<GeckoSession>? {
      // Returning null creates no popup when the tab is gone or nobody is listening.
      if (destroyed || listener == null) return null
      val popupTab = GeckoRuntimeManager.openPopupSession(privateMode)
      emitTabEvent(
        "onOpenWindow",
        mapOf("url" to uri, "tabId" to popupTab.tabId)
      )
      // The new tab's session goes back to GeckoView for the popup, and the event's tabId lets the
      // listener find that tab.
      return GeckoResult.fromValue(popupTab.session)
    }

    override fun onLoadError(
      session: GeckoSession,
      url: String?,
      error: WebRequestError
    ): GeckoResult<String>? {
      emitTabEvent(
        "onLoadError",
        mapOf(
          "url" to (url ?: ""),
          "code" to error.code,
          "category" to error.category,
          "description" to SiteHelper.errorMessage(error)
        )
      )
      // No error page URI is returned, so the detail map is the only report of the failure.
      return null
    }
  }

  private val progressDelegate = object : GeckoSession.ProgressDelegate {
    override fun onPageStart(session: GeckoSession, url: String) {
      emitTabEvent("onLoadStart", mapOf("url" to url))
    }

    override fun onPageStop(session: GeckoSession, success: Boolean) {
      emitTabEvent("onLoadEnd", mapOf("success" to success))
    }

    override fun onProgressChange(session: GeckoSession, progress: Int) {
      // Scales 0–100 to 0.0–1.0, e.g. 45 becomes 0.45.
      emitTabEvent("onLoadProgress", mapOf("progress" to progress / 100.0))
    }

    override fun onSecurityChange(
      session: GeckoSession,
      securityInfo: GeckoSession.ProgressDelegate.SecurityInformation
    ) {
      val certificate = securityInfo.certificate
      emitTabEvent(
        "onSecurity",
        mapOf(
          "secure" to securityInfo.isSecure,
          "exception" to securityInfo.isException,
          "host" to securityInfo.host,
          "issuer" to (certificate?.issuerX500Principal?.name?.let {
            SiteHelper.extractIssuerName(it)
          } ?: ""),
          "validUntil" to (certificate?.notAfter?.time ?: 0L).toDouble(),
          // 2: mixed content was loaded
          "mixedContent" to
            (securityInfo.mixedModeActive == 2 ||
              securityInfo.mixedModePassive == 2)
        )
      )
    }

    override fun onSessionStateChange(
      session: GeckoSession,
      stateInfo: GeckoSession.SessionState
    ) {
      // In private mode state is never cached, so flushSession has nothing to send either.
      if (privateMode) return
      val state = stateInfo.toString()
      sessionState = state
      // The first change after a flush is reported immediately and clears the flag.
      if (flushing) {
        flushing = false
        emitTabEvent("onSessionState", mapOf("state" to state))
        return
      }
      // Batch state updates; only one delayed report is pending at a time
      if (stateSavePending) return
      stateSavePending = true
      // Three changes within 1.5 s give one report, and it carries the newest state because
      // sessionState is overwritten each time.
      handler.postDelayed({ emitSavedState() }, 1_500L)
    }

    private fun emitSavedState() {
      stateSavePending = false
      sessionState?.let { emitTabEvent("onSessionState", mapOf("state" to it)) }
    }
  }

  private val contentDelegate = object : GeckoSession.ContentDelegate {
    override fun onTitleChange(session: GeckoSession, title: String?) {
      this@GeckoTab.title = title ?: ""
      emitNavigation()
    }

    override fun onFullScreen(session: GeckoSession, fullScreen: Boolean) {
      GeckoRuntimeManager.setFullscreen(fullScreen)
      emitTabEvent("onFullScreen", mapOf("fullScreen" to fullScreen))
    }

    override fun onContextMenu(
      session: GeckoSession,
      screenX: Int,
      screenY: Int,
      element: GeckoSession.ContentDelegate.ContextElement
    ) {
      val href = element.linkUri
      val text = element.linkText ?: element.title ?: element.altText ?: ""
      // Elements with neither a link nor a source get no menu event.
      if (href == null && element.srcUri == null) return
      emitTabEvent(
        "onContextMenu",
        mapOf(
          "linkUrl" to href,
          "sourceUrl" to element.srcUri,
          "kind" to when (element.type) {
            1 -> "image"
            2 -> "video"
            3 -> "audio"
            else -> "link"
          },
          "text" to text
        )
      )
    }

    override fun onExternalResponse(
      session: GeckoSession,
      response: WebResponse
    ) {
      // Each response that GeckoView hands off as external goes to DownloadManager, with the tab's
      // private flag.
      DownloadManager.download(response, privateMode)
    }

    override fun onCrash(session: GeckoSession) {
      // The old port belongs to the crashed content, so a later onConnect must supply a new one.
      port = null
      emitTabEvent("onCrash", emptyMap())
    }

    override fun onKill(session: GeckoSession) {
      port = null
      emitTabEvent("onCrash", emptyMap())
    }

    override fun onCloseRequest(session: GeckoSession) {
      emitTabEvent("onCloseRequest", emptyMap())
    }
  }

  private val portDelegate = object : WebExtension.PortDelegate {
    override fun onPortMessage(
      message: Any,
      port: WebExtension.Port
    ) {
      // Messages from a replaced port are ignored, and non-string payloads are dropped.
      if (port !== this@GeckoTab.port) return
      val data = message as? String ?: return
      emitTabEvent("onPageMessage", mapOf("data" to data))
    }

    override fun onDisconnect(port: WebExtension.Port) {
      if (port === this@GeckoTab.port) this@GeckoTab.port = null
    }
  }

  private val messageDelegate = object : WebExtension.MessageDelegate {
    override fun onConnect(port: WebExtension.Port) {
      // Only top-level frames may connect, and none may connect after destroy.
      if (destroyed || !port.sender.isTopLevel) {
        port.disconnect()
        return
      }
      this@GeckoTab.port = port
      port.setDelegate(portDelegate)
      initialSource?.let { sendToPort(it) }
      val queued = pendingSource
      // The queue is cleared before the deadline check, so a queued source is delivered at most
      // once and an expired one is discarded.
      this@GeckoTab.pendingSource = null
      if (queued != null && SystemClock.elapsedRealtime() <= pendingSourceDeadline) {
        sendToPort(queued)
      }
    }
  }

  init {
    session.setNavigationDelegate(navigationDelegate)
    session.setProgressDelegate(progressDelegate)
    session.setContentDelegate(contentDelegate)
    val runtime = GeckoRuntimeManager
    session.setPromptDelegate(runtime.getPromptDelegate())
    session.setPermissionDelegate(runtime.getPermissionDelegate())
    // A null extension still marks the tab ready, so queued loads run, but no port can ever
    // connect.
    runtime.whenExtensionReady { extension ->
      if (destroyed) return@whenExtensionReady
      extension?.let {
        session.webExtensionController.setMessageDelegate(
          it,
          messageDelegate,
          "telrerel"
        )
      }
      extensionReady = true
      pendingAction?.let {
        // Cleared before running so the action itself may queue a new one.
        pendingAction = null
        it()
      }
    }
  }

  fun getTabId() = tabId
  fun isPrivateMode() = privateMode
  fun getSession() = session
  fun getListener() = listener

  fun setListener(listener: TabListener?) {
    this.listener = listener
    // A newly attached listener receives the current url, title and history flags at once.
    if (listener != null) emitNavigation()
  }

  fun loadUrl(context: Context, url: String) {
    if (destroyed) return
    // Opens the session on the shared runtime if it is closed; it must be open before loadUri
    // runs.
    initSession(context)
    loadStarted = true
    whenExtensionReady { session.loadUri(url) }
  }

  fun loadSource(source: String) {
    pendingSource = source
    // pendingSource is only sent from onConnect, so it is used only if a port connects within 30 s
    // of this call.
    pendingSourceDeadline = SystemClock.elapsedRealtime() + 30_000L
    reload()
  }

  fun clearPendingSource() {
    pendingSource = null
  }

  fun restoreSession(context: Context, pageUrl: String?, state: String?) {
    // Restoring happens at most once and only before any load; after loadUrl or on a popup tab it
    // is ignored.
    if (loadStarted || destroyed) return
    loadStarted = true
    initSession(context)
    whenExtensionReady {
      // An empty or unparseable state falls back to pageUrl; if that is also missing or empty,
      // nothing is loaded.
      val restored = state
        ?.takeIf { it.isNotEmpty() }
        ?.let { parseSessionState(it) }
      if (restored != null) {
        session.restoreState(restored)
      } else if (!pageUrl.isNullOrEmpty()) {
        session.loadUri(pageUrl)
      }
    }
  }

  fun sendToPort(source: String): Boolean {
    // Returns false when no port is connected or postMessage throws; the message is a JSON object
    // with one "source" field.
    val port = port ?: return false
    return try {
      port.postMessage(JSONObject().put("source", source))
      true
    } catch (_: Exception) {
      false
    }
  }

  fun goBack() {
    if (!destroyed && session.isOpen) session.goBack()
  }

  fun goForward() {
    if (!destroyed && session.isOpen) session.goForward()
  }

  fun reload() {
    if (!destroyed && session.isOpen) session.reload()
  }

  fun stop() {
    if (!destroyed && session.isOpen) session.stop()
  }

  fun setActive(active: Boolean) {
    if (!destroyed && session.isOpen) session.setActive(active)
  }

  fun setDesktopMode(enabled: Boolean, reloadNow: Boolean) {
    // Returns early when the mode is unchanged, so repeat calls never reload.
    if (destroyed || enabled == desktopMode) return
    desktopMode = enabled
    session.settings.userAgentMode =
      if (enabled) GeckoSessionSettings.USER_AGENT_MODE_DESKTOP
      else GeckoSessionSettings.USER_AGENT_MODE_MOBILE
    session.settings.viewportMode =
      if (enabled) GeckoSessionSettings.VIEWPORT_MODE_DESKTOP
      else GeckoSessionSettings.VIEWPORT_MODE_MOBILE
    if (reloadNow && session.isOpen) session.reload()
  }

  fun exitFullScreen() {
    if (!destroyed && session.isOpen) session.exitFullScreen()
  }

  fun flushSession() {
    if (destroyed || privateMode || !session.isOpen) return
    // The flag is set before flushSessionState so the callback it triggers is reported at once;
    // the cached state is sent first.
    flushing = true
    sessionState?.let { emitTabEvent("onSessionState", mapOf("state" to it)) }
    session.flushSessionState()
  }

  fun findInPage(
    query: String?,
    backwards: Boolean,
    matchCase: Boolean,
    done: (Map<String, Any?>) -> Unit
  ) {
    // A closed or destroyed tab reports no match, and that result has no "wrapped" key.
    if (destroyed || !session.isOpen) {
      done(mapOf("found" to false, "current" to 0, "total" to 0))
      return
    }
    // 1: highlight all matches
    session.finder.displayFlags = 1
    session.finder.find(
      query,
      // 1: search backwards, 2: match case
      (if (backwards) 1 else 0) or
        (if (matchCase) 2 else 0)
    ).accept(
      {
        // A null result is reported as no match.
        done(
          mapOf(
            "found" to (it?.found ?: false),
            "current" to (it?.current ?: 0),
            "total" to (it?.total ?: 0),
            "wrapped" to (it?.wrapped ?: false)
          )
        )
      },
      {
        done(mapOf("found" to false, "current" to 0, "total" to 0))
      }
    )
  }

  fun clearSearch() {
    if (!destroyed && session.isOpen) session.finder.clear()
  }

  fun notifyPopupBlocked(url: String) {
    emitTabEvent("onPopupBlocked", mapOf("url" to url))
  }

  fun destroy() {
    // Repeated calls do nothing after the first.
    if (destroyed) return
    destroyed = true
    setListener(null)
    port = null
    // Drops any delayed state report that is still scheduled.
    handler.removeCallbacksAndMessages(null)
    // Failures while releasing the view or closing the session are ignored so teardown still
    // completes.
    try {
      engineView?.releaseTab()
      session.close()
    } catch (_: Exception) {
    }
  }

  private fun emitTabEvent(event: String, detail: Map<String, Any?>) {
    if (!destroyed) listener?.onTabEvent(event, detail)
  }

  private fun emitNavigation() {
    emitTabEvent(
      "onNavigation",
      mapOf(
        "url" to url,
        "title" to title,
        "canGoBack" to canGoBack,
        "canGoForward" to canGoForward
      )
    )
  }

  private fun initSession(context: Context) {
    val runtime = GeckoRuntimeManager.getOrCreateRuntime(context)
    // A session that is already open is reused, not reopened.
    if (!session.isOpen) session.open(runtime)
  }

  private fun parseSessionState(state: String) =
    try {
      GeckoSession.SessionState.fromString(state)
    } catch (_: Exception) {
      null
    }

  private fun whenExtensionReady(action: () -> Unit) {
    // Runs the action now once ready; otherwise it is stored and run from the ready callback in
    // init.
    if (extensionReady) action() else pendingAction = action
  }

  private companion object SiteHelper {
    fun isHttpUrl(value: String) =
      value.startsWith("http://", true) || value.startsWith("https://", true)

    fun isAllowedUrl(value: String) =
      isHttpUrl(value) ||
        value.startsWith("about:", true) ||
        value.startsWith("data:", true) ||
        value.startsWith("blob:", true)

    fun extractIssuerName(distinguished: String): String {
      // For "CN=Example CA, O=\"Example Org\", C=US" the O= part wins over CN= and the quotes are
      // trimmed, giving Example Org; with neither part the result is empty.
      val parts = distinguished.split(',').map { it.trim() }
      return (
        parts.firstOrNull { it.startsWith("O=") }
          ?: parts.firstOrNull { it.startsWith("CN=") }
        )
        ?.substringAfter('=')
        ?.trim('"')
        .orEmpty()
    }

    fun errorMessage(error: WebRequestError): String =
      when (error.code) {
        53, 69 -> "That address cannot be opened."
        37 -> "The site could not be found."
        67 -> "The site refused the connection."
        51 -> "The site took too long to respond."
        99 -> "The site redirected too many times."
        115 -> "You appear to be offline."
        35, 147 -> "The connection was interrupted."
        50, 34, 179 -> "A secure connection to this site could not be established."
        else ->
          if (error.category == 7) {
            "This page was blocked because it is reported as unsafe."
          } else {
            "Check your internet connection and try again."
          }
      }
  }

}
