/*
 * Hosts a Gecko tab inside an Expo native view, wrapping the GeckoView in a swipe-to-refresh
 * layout. Props are stored in fields and take effect only when applyProps runs. The first
 * applyProps call attaches the tab named by tabId, and later calls keep a few props in sync. The
 * tab reports back through onTabEvent, which forwards each known event name to the matching
 * dispatcher, and releaseTab undoes the attachment.
 */
package app.telrerel.gecko

import app.bridge.DesktopModeToggler
import app.bridge.GeckoRuntimeManager
import app.bridge.GeckoTab
import app.bridge.MapCallback
import app.bridge.TabBackCommand
import app.bridge.TabClearFindInvoker
import app.bridge.TabClearStartScriptInvoker
import app.bridge.TabEvaluateInvoker
import app.bridge.TabExitFullScreenCommand
import app.bridge.TabForwardCommand
import app.bridge.TabListener
import app.bridge.TabLoadCommand
import app.bridge.TabReloadAndRunInvoker
import app.bridge.TabReloadInvoker
import app.bridge.TabStopInvoker

import android.content.Context
import android.widget.LinearLayout

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView

class GeckoEngineView(
    context: Context,
    appContext: AppContext
) : ExpoView(context, appContext), TabListener {
    /**
     * initialUrl, restoreState, desktopMode and privateMode are read only inside attach, so once a
     * tab is attached, applyProps does not apply later changes to them, and a changed tabId does
     * not switch tabs either.
     */
    var tabId: String? = null
    var initialUrl: String? = null
    var restoreState: String? = null
    var desktopMode: Boolean = false
    var active: Boolean = true
    var privateMode: Boolean = false
    var pullToRefresh: Boolean = false
    var bootstrapScript: String? = null

    /**
     * Each dispatcher sends the event of its own name to JS; all of them except onPullRefresh are
     * fed from onTabEvent.
     */
    private val onNavigation by EventDispatcher()
    private val onLoadStart by EventDispatcher()
    private val onLoadProgress by EventDispatcher()
    private val onLoadEnd by EventDispatcher()
    private val onLoadError by EventDispatcher()
    private val onCrash by EventDispatcher()
    private val onPageMessage by EventDispatcher()
    private val onOpenWindow by EventDispatcher()
    private val onCloseRequest by EventDispatcher()
    private val onBlockedNavigation by EventDispatcher()
    private val onSessionState by EventDispatcher()
    private val onSecurity by EventDispatcher()
    private val onContextMenu by EventDispatcher()
    private val onFullScreen by EventDispatcher()
    private val onPopupBlocked by EventDispatcher()
    private val onPullRefresh by EventDispatcher()

    override val shouldUseAndroidLayout = true

    /**
     * The view is built with the current activity when one is available and falls back to this
     * view's context otherwise.
     */
    private val geckoView = PullAwareGeckoView(appContext.currentActivity ?: context)
    private val pull = PullLayout(context)
    private var tab: GeckoTab? = null

    init {
        geckoView.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        pull.layoutParams = LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT,
            LinearLayout.LayoutParams.MATCH_PARENT
        )
        pull.addView(geckoView)
        // The layout stays disabled until applyProps enables it from pullToRefresh.
        pull.isEnabled = false
        // Returning true tells the layout that the child can still scroll up, which blocks a pull.
        // The callback returns false while the layout is intercepting a touch-down, so a gesture
        // can begin, and after that only when the GeckoView has reported that the page allows a
        // pull.
        pull.setOnChildScrollUpCallback { _, _ ->
            !pull.fingerDown && !geckoView.canPullDown
        }
        pull.setOnRefreshListener {
            // The spinner is cleared at once; no reload happens here, and only the onPullRefresh
            // event is sent, with an empty payload.
            pull.isRefreshing = false
            onPullRefresh(emptyMap())
        }
        addView(pull)
    }

    /**
     * Binds this view to the session for id, creating the session if needed, in a fixed order.
     * First any other view showing the tab is evicted. Then the start script, desktop mode
     * (without reloading) and the restored state are configured. Finally the session is handed to
     * the GeckoView and this view subscribes as the listener.
     */
    private fun attach(id: String): GeckoTab {
        val t = GeckoRuntimeManager.getOrCreateSession(id, privateSession = privateMode)
        // A tab can only be shown by one view at a time.
        t.engineView?.takeIf { it !== this }?.releaseTab()
        t.engineView = this
        t.initialSource = bootstrapScript
        t.setDesktopMode(desktopMode, reloadNow = false)
        t.restoreSession(context, initialUrl, restoreState)
        geckoView.setSession(t.getSession())
        tab = t
        t.setListener(this)
        return t
    }

    /**
     * The first call that has a tabId attaches the tab, and every call re-applies the start
     * script, the active flag and pull-to-refresh. Without a tabId it returns early and does not
     * update pull.isEnabled either.
     */
    fun applyProps() {
        val id = tabId ?: return
        val t = tab ?: attach(id)
        t.initialSource = bootstrapScript
        t.setActive(active)

        pull.isEnabled = pullToRefresh
    }

    /**
     * Returns null before the first attach and after releaseTab.
     */
    internal fun currentTab(): GeckoTab? = tab

    // The view functions; each does nothing and returns null without a tab, unless it says so.
    fun loadUrlInternal(url: String) = TabLoadCommand()(arrayOf(this, url))
    fun goBackInternal() = TabBackCommand()(arrayOf(this))
    fun goForwardInternal() = TabForwardCommand()(arrayOf(this))
    fun reloadInternal() = TabReloadInvoker()(arrayOf(this))
    fun stopInternal() = TabStopInvoker()(arrayOf(this))
    /** Rejects with ERR_PAGE_NOT_READY without a tab. */
    fun reloadAndRun(source: String) = TabReloadAndRunInvoker()(arrayOf(this, source))
    fun clearStartScript() = TabClearStartScriptInvoker()(arrayOf(this))
    /** Rejects with ERR_PAGE_NOT_READY without a tab or a connected page. */
    fun evaluate(js: String) = TabEvaluateInvoker()(arrayOf(this, js))
    fun clearFind() = TabClearFindInvoker()(arrayOf(this))
    fun applyDesktopOverride(enabled: Boolean) = DesktopModeToggler()(arrayOf(this, enabled))
    fun exitFullScreenInternal() = TabExitFullScreenCommand()(arrayOf(this))

    /** A null query finds the previous query again; without a tab nothing is found. */
    fun findInPage(query: String?, forward: Boolean, matchCase: Boolean, promise: Promise) {
        val t = tab ?: return promise.resolve(mapOf("found" to false, "current" to 0, "total" to 0))
        // The second argument is the negation of forward, so a forward search passes false.
        t.findInPage(query, !forward, matchCase, MapCallback(promise))
    }

    /**
     * Event names not listed here are dropped without an error.
     */
    override fun onTabEvent(name: String, payload: Map<String, Any?>) {
        when (name) {
            "onNavigation" -> onNavigation(payload)
            "onLoadStart" -> onLoadStart(payload)
            "onLoadProgress" -> onLoadProgress(payload)
            "onLoadEnd" -> onLoadEnd(payload)
            "onLoadError" -> onLoadError(payload)
            "onCrash" -> onCrash(payload)
            "onPageMessage" -> onPageMessage(payload)
            "onOpenWindow" -> onOpenWindow(payload)
            "onCloseRequest" -> onCloseRequest(payload)
            "onBlockedNavigation" -> onBlockedNavigation(payload)
            "onSessionState" -> onSessionState(payload)
            "onSecurity" -> onSecurity(payload)
            "onContextMenu" -> onContextMenu(payload)
            "onFullScreen" -> onFullScreen(payload)
            "onPopupBlocked" -> onPopupBlocked(payload)
        }
    }

    /**
     * The listener and engineView links are cleared only while they still point at this view, so
     * links that another view has already taken over stay intact. Errors thrown while releasing
     * the GeckoView session are ignored.
     */
    fun releaseTab() {
        val t = tab ?: return
        tab = null

        if (t.getListener() === this) {
            t.setListener(null)
        }
        if (t.engineView === this) {
            t.engineView = null
        }

        try {
            geckoView.releaseSession()
        } catch (_: Exception) {
        }
    }
}
