/*
 * Drives GeckoEngineView the way the JavaScript side would. Views are created and given props
 * through the React host, view functions are called and awaited, and every event is recorded and
 * later filtered by its sender. A local HttpServer on a free port serves a small page for any path
 * and records each request's path and user agent; it holds back "/slow" until the release latch
 * opens. waitFor keeps idling the main looper until a condition holds. loaded(view, n) uses it to
 * wait for the view's n-th onLoadEnd. Ports opened through the runtime manager's extension show
 * which scripts the view posts to the page and let tests send page messages.
 */
package app.telrerel.gecko

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import app.bridge.FindInPageAction
import app.bridge.GeckoRuntimeManager
import app.bridge.GeckoTab
import com.sun.net.httpserver.HttpServer
import expo.modules.kotlin.PromiseImpl
import expo.modules.kotlin.exception.CodedException
import host.JsEvent
import host.await
import host.launchApp
import host.reactHost
import host.recordEvents
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.time.Duration
import java.util.Collections
import java.util.UUID
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.AllowOrDeny
import org.mozilla.geckoview.GeckoResult
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoSession.ContentDelegate.ContextElement
import org.mozilla.geckoview.GeckoSession.NavigationDelegate.LoadRequest
import org.mozilla.geckoview.WebExtension
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import expo.modules.ExpoReactHost

@RunWith(RobolectricTestRunner::class)
class GeckoEngineViewTest {
  /**
   * These are the user agents the server logs in mobile mode and desktop mode, and the
   * desktop-mode assertions compare requests against them.
   */
  private val mobile = "Mozilla/5.0 (Android; Mobile) Gecko Firefox"
  private val desktop = "Mozilla/5.0 (X11; Linux x86_64) Gecko Firefox"
  private val looper get() = shadowOf(Looper.getMainLooper())
  /**
   * Random for each test instance, and used by id().
   */
  private val run = UUID.randomUUID()
  /**
   * Opened by a test or by tearDown so that the "/slow" handler can finish. served opens once that
   * handler has written its body.
   */
  private val release = CountDownLatch(1)
  private val served = CountDownLatch(1)
  /** Each request the server saw: "path user-agent". */
  private val requests = Collections.synchronizedList(mutableListOf<String>())
  private lateinit var server: HttpServer
  private lateinit var host: ExpoReactHost
  private lateinit var events: MutableList<JsEvent>

  @Before
  fun setUp() {
    // Port 0 lets the system choose a free port, which url() then reads back from the server's
    // address.
    server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/") {
      val path = it.requestURI.path
      requests += "$path ${it.requestHeaders.getFirst("User-Agent")}"
      // The wait is bounded at ten seconds, so a test that never opens release still finishes.
      if (path == "/slow") release.await(10, TimeUnit.SECONDS)
      // Each page holds "apple" three times with different case and markup, which is what the find
      // tests count.
      val page = "<html><head><title>T$path</title></head><body><p>apple Apple <b>apple</b></p></body></html>"
      val bytes = page.toByteArray()
      it.responseHeaders.add("Content-Type", "text/html; charset=utf-8")
      it.sendResponseHeaders(200, bytes.size.toLong())
      it.responseBody.use { out -> out.write(bytes) }
      if (path == "/slow") served.countDown()
    }
    server.start()
    // recordEvents replaces the host's event listener, so only events sent after this line are
    // recorded.
    host = launchApp().get().reactHost
    events = host.recordEvents()
  }

  @After
  fun tearDown() {
    // Opening the latch first lets a handler still blocked on "/slow" return before the server
    // stops.
    release.countDown()
    server.stop(0)
  }

  private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

  /**
   * Idling before every check runs any posted callbacks. The 10 ms sleep gives the engine and
   * server threads time to progress, and after ten seconds the check throws "Timed out".
   */
  private fun waitFor(condition: () -> Boolean) {
    val end = System.nanoTime() + 10_000_000_000
    while (true) {
      looper.idle()
      if (condition()) return
      check(System.nanoTime() < end) { "Timed out" }
      Thread.sleep(10)
    }
  }

  private fun view(props: Map<String, Any?>) =
    (host.createView("GeckoEngine") as GeckoEngineView).also { host.setProps(it, props) }

  /**
   * await runs the looper until the promise settles, and it rethrows a rejection as its
   * CodedException.
   */
  private fun call(view: View, function: String, vararg args: Any?) = host.callView(view, function, *args).await()

  /**
   * Returns "none" if the block completes and the error code if it throws a CodedException. Any
   * other exception still propagates.
   */
  private fun code(block: () -> Unit): String =
    try { block(); "none" } catch (e: CodedException) { e.code }

  /**
   * Senders are compared by identity, so two views sharing one tabId each keep their own events.
   */
  private fun of(view: View, name: String) = events.filter { it.sender === view && it.name == name }.map { it.body }

  private fun loaded(view: View, count: Int) = waitFor { of(view, "onLoadEnd").size == count }

  /** Tab ids unique to this run, since the runtime manager (an object) may keep tabs across tests. */
  private fun id(kind: String) = "view-$kind-$run"

  /**
   * Requires the view's tabId to be set; the !! throws otherwise.
   */
  private fun tab(view: GeckoEngineView): GeckoTab = GeckoRuntimeManager.getOrCreateSession(view.tabId!!, false)

  private fun session(view: GeckoEngineView): GeckoSession = tab(view).getSession()

  /**
   * Expects the ready callback to have run by the time whenExtensionReady returns; otherwise found
   * stays null and the !! throws.
   */
  private fun extension(): WebExtension {
    var found: WebExtension? = null
    GeckoRuntimeManager.whenExtensionReady { found = it }
    return found!!
  }

  private fun connect(view: GeckoEngineView, topLevel: Boolean = true) =
    extension().connect(session(view), "telrerel", topLevel)

  private fun WebExtension.Port.sources() = postedMessages.map { it.getString("source") }

  /**
   * answer is set only if accept's callback runs before this returns; otherwise the result is
   * null.
   */
  private fun <T> GeckoResult<T>.value(): T? {
    var answer: T? = null
    accept { answer = it }
    return answer
  }

  /**
   * The expected body of an onNavigation event.
   */
  private fun nav(path: String, title: String, back: Boolean, forward: Boolean) =
    mapOf("url" to url(path), "title" to title, "canGoBack" to back, "canGoForward" to forward)

  // --- the jobs from their start ---------------------------------------------------------------

  @Test
  fun propsAttachATabThatLoadsTheInitialUrlWithTheirSettings() {
    // desktopMode true shows up as the desktop user agent in the logged request, and active false
    // leaves the session inactive.
    val v = view(mapOf(
      "tabId" to id("props"), "initialUrl" to url("/a"), "desktopMode" to true, "active" to false,
      "pullToRefresh" to true, "bootstrapScript" to "boot(1)"))
    loaded(v, 1)
    assertEquals(
      listOf("onNavigation", "onLoadStart", "onNavigation", "onNavigation", "onNavigation", "onSecurity",
        "onNavigation", "onLoadProgress", "onLoadEnd"),
      events.filter { it.sender === v }.map { it.name })
    assertEquals(mapOf("url" to url("/a")), of(v, "onLoadStart").single())
    assertEquals(nav("/a", "T/a", false, false), of(v, "onNavigation").last())
    assertEquals(mapOf("progress" to 1.0), of(v, "onLoadProgress").single())
    assertEquals(mapOf("success" to true), of(v, "onLoadEnd").single())
    // A plain http page reports not secure, with an empty issuer and a validUntil of 0.0.
    assertEquals(
      mapOf("secure" to false, "exception" to false, "host" to "127.0.0.1", "issuer" to "", "validUntil" to 0.0,
        "mixedContent" to false),
      of(v, "onSecurity").single())
    assertEquals(listOf("/a $desktop"), requests)
    val s = session(v)
    assertFalse(s.isActive)
    assertFalse(s.settings.usePrivateMode)
    assertSame(s, v.gecko.session)
    assertTrue(v.pull.isEnabled)
    // The bootstrap script goes to each new page's port; a changed prop counts from the next page.
    assertEquals(listOf("boot(1)"), connect(v).sources())
    // Unlike the script change, the change to active takes effect at once.
    host.setProps(v, mapOf("bootstrapScript" to "boot(2)", "active" to true))
    assertTrue(s.isActive)
    assertEquals(listOf("boot(2)"), connect(v).sources())
  }

  @Test
  fun restoreStateRestoresTheHistoryAndGoBackAndForwardWalkIt() {
    // The restored history has index 1 of [/a, /b], so /b loads instead of initialUrl /c, with
    // back possible and forward not. The request log confirms that /c is never fetched.
    val state = JSONObject().put("index", 1).put("entries", org.json.JSONArray()
      .put(JSONObject().put("uri", url("/a")).put("title", "A"))
      .put(JSONObject().put("uri", url("/b")).put("title", "B"))).toString()
    val v = view(mapOf("tabId" to id("restore"), "initialUrl" to url("/c"), "restoreState" to state))
    loaded(v, 1)
    assertEquals(nav("/b", "T/b", true, false), of(v, "onNavigation").last())
    call(v, "goBack")
    loaded(v, 2)
    assertEquals(nav("/a", "T/a", false, true), of(v, "onNavigation").last())
    call(v, "goForward")
    loaded(v, 3)
    assertEquals(nav("/b", "T/b", true, false), of(v, "onNavigation").last())
    assertEquals(listOf("/b", "/a", "/b"), requests.map { it.substringBefore(' ') })
  }

  @Test
  fun loadReloadAndStopDriveTheTabAndFullScreenIsLeft() {
    val v = view(mapOf("tabId" to id("functions")))
    call(v, "loadUrl", url("/a"))
    loaded(v, 1)
    call(v, "reload")
    loaded(v, 2)
    call(v, "loadUrl", url("/slow"))
    // Three requests mean the server has received "/slow" before stop is called.
    waitFor { requests.size == 3 }
    call(v, "stop")
    release.countDown()
    served.await(10, TimeUnit.SECONDS)
    // The pause and idle give any late engine callbacks a chance to arrive. Even so, only the two
    // /a loads ever report onLoadStart.
    Thread.sleep(200)
    looper.idle()
    assertEquals(listOf(mapOf("url" to url("/a")), mapOf("url" to url("/a"))), of(v, "onLoadStart"))
    assertEquals(listOf("/a", "/a", "/slow"), requests.map { it.substringBefore(' ') })

    // The delegate is called directly, as the engine would. exitFullScreen then emits the matching
    // false event.
    session(v).contentDelegate.onFullScreen(session(v), true)
    call(v, "exitFullScreen")
    assertEquals(listOf(mapOf("fullScreen" to true), mapOf("fullScreen" to false)), of(v, "onFullScreen"))
  }

  @Test
  fun findInPageCountsMatchesForwardAndBackwardsAndClearFindForgetsTheQuery() {
    val v = view(mapOf("tabId" to id("find"), "initialUrl" to url("/a")))
    loaded(v, 1)
    fun find(query: String?, forward: Boolean, matchCase: Boolean = false) =
      call(v, "findInPage", query, forward, matchCase)
    fun found(current: Int, total: Int, wrapped: Boolean = false) =
      mapOf("found" to true, "current" to current, "total" to total, "wrapped" to wrapped)
    // Case-insensitive "apple" matches 3 times, and a forward search moves 1 to 2. Going back from
    // 2 gives 1. A null query repeats the last one, so going back from 1 wraps to 3 with wrapped
    // set. With matchCase, only 1 of 1 "Apple" is found.
    assertEquals(found(1, 3), find("apple", true))
    assertEquals(found(2, 3), find("apple", true))
    assertEquals(found(1, 3), find("apple", false))
    assertEquals(found(3, 3, wrapped = true), find(null, false))
    assertEquals(found(1, 1), find("Apple", true, matchCase = true))
    call(v, "clearFind")
    // After clearFind, a null query has nothing to repeat and finds nothing.
    assertEquals(mapOf("found" to false, "current" to 0, "total" to 0, "wrapped" to false), find(null, true))
    // The module's compiled find action searches the same way.
    assertEquals(found(1, 3), PromiseImpl().also { FindInPageAction()(arrayOf(v, "apple", true, false), it) }.await())
  }

  @Test
  fun pageChannelRunsScriptsAndPassesPageMessages() {
    val v = view(mapOf("tabId" to id("channel"), "initialUrl" to url("/a"), "bootstrapScript" to "boot()"))
    loaded(v, 1)
    val port = connect(v)
    // The evaluated source is posted after the bootstrap script on the same port.
    call(v, "evaluateJavaScript", "run(1)")
    assertEquals(listOf("boot()", "run(1)"), port.sources())
    port.postFromExtension("hello")
    // A message that is not a string produces no onPageMessage event.
    port.postFromExtension(JSONObject().put("not", "a string"))
    assertEquals(listOf(mapOf("data" to "hello")), of(v, "onPageMessage"))

    // reloadAndRun: the pending source follows the bootstrap script on the next page only.
    call(v, "reloadAndRun", "after()")
    loaded(v, 2)
    assertEquals(listOf("boot()", "after()"), connect(v).sources())
    // The pending source is used by only one port. A later connection gets the bootstrap script
    // alone.
    assertEquals(listOf("boot()"), connect(v).sources())
    call(v, "reloadAndRun", "dropped()")
    // clearStartScript drops the pending "dropped()" before the reload's page connects.
    call(v, "clearStartScript")
    loaded(v, 3)
    assertEquals(listOf("boot()"), connect(v).sources())
  }

  @Test
  fun aPagesPopupBecomesATabThatAViewCanShow() {
    val v = view(mapOf("tabId" to id("opener"), "initialUrl" to url("/a")))
    loaded(v, 1)
    val opener = session(v)
    // onNewSession yields the new session. The view then emits onOpenWindow with the tabId under
    // which the runtime manager holds that session.
    val popup = opener.navigationDelegate.onNewSession(opener, url("/popup"))!!.value()!!
    val event = of(v, "onOpenWindow").single()
    assertEquals(url("/popup"), event["url"])
    val popupId = event["tabId"] as String
    assertSame(popup, GeckoRuntimeManager.getOrCreateSession(popupId, false).getSession())
    // The engine opens the session it was given and loads the popup's page in it.
    popup.open(GeckoRuntimeManager.getOrCreateRuntime(RuntimeEnvironment.getApplication()))
    popup.loadUri(url("/popup"))
    // A view given the popup's tabId shows the popup page rather than its own initialUrl; the
    // request log never shows /other.
    val shown = view(mapOf("tabId" to popupId, "initialUrl" to url("/other")))
    loaded(shown, 1)
    assertEquals(nav("/popup", "T/popup", false, false), of(shown, "onNavigation").last())
    assertEquals(listOf("/a", "/popup"), requests.map { it.substringBefore(' ') })
  }

  @Test
  fun engineReportsReachTheViewAsItsEvents() {
    val v = view(mapOf("tabId" to id("events"), "initialUrl" to url("/a"), "bootstrapScript" to "boot()"))
    loaded(v, 1)
    // The socket is bound and closed at once, so nothing listens on that port and the connection
    // is refused. The view reports the engine's code 67 and category 3.
    val refused = ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1")).use { it.localPort }
    call(v, "loadUrl", "http://127.0.0.1:$refused/")
    loaded(v, 2)
    assertEquals(
      mapOf("url" to "http://127.0.0.1:$refused/", "code" to 67, "category" to 3,
        "description" to "The site refused the connection."),
      of(v, "onLoadError").single())
    assertEquals(mapOf("success" to false), of(v, "onLoadEnd").last())

    val s = session(v)
    val content = s.contentDelegate
    content.onCloseRequest(s)
    // There are three cases: a link, an image of type 1 with alt text, and an element with only
    // text. The last one produces no event, so just two are expected.
    content.onContextMenu(s, 1, 2, ContextElement(url("/x"), "Go", "Title", null, null, 0))
    content.onContextMenu(s, 1, 2, ContextElement(null, null, null, "Alt", url("/i.png"), 1))
    content.onContextMenu(s, 1, 2, ContextElement(null, "plain text", null, null, null, 0))
    assertEquals(listOf(emptyMap<String, Any?>()), of(v, "onCloseRequest"))
    assertEquals(
      listOf(
        mapOf("linkUrl" to url("/x"), "sourceUrl" to null, "kind" to "link", "text" to "Go"),
        mapOf("linkUrl" to null, "sourceUrl" to url("/i.png"), "kind" to "image", "text" to "Alt")),
      of(v, "onContextMenu"))
    // After onCrash, this earlier port receives no more scripts, and evaluateJavaScript rejects
    // with ERR_PAGE_NOT_READY.
    val port = connect(v)
    content.onCrash(s)
    assertEquals(listOf(emptyMap<String, Any?>()), of(v, "onCrash"))
    assertEquals("ERR_PAGE_NOT_READY", code { call(v, "evaluateJavaScript", "lost()") })
    assertEquals(listOf("boot()"), port.sources())
  }

  @Test
  fun destroyingTheViewReleasesTheTabUnlessAnotherViewTookIt() {
    val first = view(mapOf("tabId" to id("released")))
    val t = tab(first)
    // Destroying the only view clears the tab's listener and engine view and detaches the session
    // from the GeckoView.
    host.destroyView(first)
    assertNull(t.getListener())
    assertNull(t.engineView)
    assertNull(first.gecko.session)

    val a = view(mapOf("tabId" to id("shared")))
    // The second view with the same tabId takes the tab, which leaves the first view's GeckoView
    // without a session.
    val b = view(mapOf("tabId" to id("shared")))
    assertNull(a.gecko.session)
    // Destroying the view that lost the tab leaves b's hold in place, and later load events go
    // only to b.
    host.destroyView(a)
    assertSame(b, tab(b).getListener())
    assertSame(b, tab(b).engineView)
    call(b, "loadUrl", url("/a"))
    loaded(b, 1)
    assertTrue(of(a, "onLoadEnd").isEmpty())
  }

  @Test
  fun aPullAtThePageTopRefreshesOnlyWithPullToRefreshOn() {
    val v = view(mapOf("tabId" to id("pull"), "initialUrl" to url("/a"), "pullToRefresh" to true))
    loaded(v, 1)
    // A size and layout are needed so that the touch events land inside the view.
    v.measure(View.MeasureSpec.makeMeasureSpec(320, View.MeasureSpec.EXACTLY),
      View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY))
    v.layout(0, 0, 320, 480)
    fun pull() {
      val start = SystemClock.uptimeMillis()
      // A touch down at y=10 followed by moves to 400 drags down from the page top, which is a
      // full pull.
      for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 10f, MotionEvent.ACTION_MOVE to 30f,
          MotionEvent.ACTION_MOVE to 200f, MotionEvent.ACTION_MOVE to 400f, MotionEvent.ACTION_UP to 400f)) {
        val event = MotionEvent.obtain(start, SystemClock.uptimeMillis(), action, 100f, y, 0)
        v.dispatchTouchEvent(event)
        event.recycle()
      }
      // Robolectric draws no frames, so the spinner's animation is ended as its last frame ends it:
      // SwipeRefreshLayout's listener on it then calls the refresh listener if the pull refreshed.
      val spinner = (0 until v.pull.childCount).map { v.pull.getChildAt(it) }.single { it !is PullAwareGeckoView }
      View::class.java.getDeclaredMethod("onAnimationEnd").apply { isAccessible = true }.invoke(spinner)
      looper.idle()
    }
    pull()
    // One pull gives exactly one onPullRefresh and leaves the spinner not refreshing.
    assertEquals(listOf(emptyMap<String, Any?>()), of(v, "onPullRefresh"))
    assertFalse(v.pull.isRefreshing)
    // With pullToRefresh off, a second pull adds no further event.
    host.setProps(v, mapOf("pullToRefresh" to false))
    pull()
    assertEquals(1, of(v, "onPullRefresh").size)
  }

  // --- the rules these rest on -----------------------------------------------------------------

  @Test
  fun topLevelLoadsAreLimitedToHttpAndAboutBlankWhileSubframesMayUseMore() {
    val v = view(mapOf("tabId" to id("schemes")))
    // data, file and intent loads at the top level are refused and reported as onBlockedNavigation
    // with userGesture false, while about:blank loads.
    for (blocked in listOf("data:text/html,x", "file:///sdcard/x", "intent://x")) call(v, "loadUrl", blocked)
    call(v, "loadUrl", "about:blank")
    loaded(v, 1)
    assertEquals(listOf("data:text/html,x", "file:///sdcard/x", "intent://x").map { mapOf("url" to it, "userGesture" to false) },
      of(v, "onBlockedNavigation"))
    val s = session(v)
    fun subframe(uri: String) = s.navigationDelegate.onSubframeLoadRequest(s, LoadRequest(uri, false))!!.value()
    // The scheme check ignores case, which is why "HTTPS" is allowed. srcdoc, data and blob are
    // allowed in subframes.
    for (allowed in listOf("HTTPS://127.0.0.1/", "about:srcdoc", "data:text/html,x", "blob:http://127.0.0.1/1")) {
      assertEquals(allowed, AllowOrDeny.ALLOW, subframe(allowed))
    }
    for (denied in listOf("javascript:alert(1)", "file:///sdcard/x")) assertEquals(denied, AllowOrDeny.DENY, subframe(denied))
    // Denied subframe loads are not reported, so the count stays at the three top-level blocks.
    assertEquals(3, of(v, "onBlockedNavigation").size)
  }

  @Test
  fun desktopModeReloadsOnlyOnAChange() {
    val v = view(mapOf("tabId" to id("desktop"), "initialUrl" to url("/a")))
    loaded(v, 1)
    // Setting false while already in mobile mode does nothing, true reloads once, and true again
    // does nothing. The later reload keeps the desktop user agent, as the log of three requests
    // shows.
    call(v, "setDesktopMode", false)
    call(v, "setDesktopMode", true)
    loaded(v, 2)
    call(v, "setDesktopMode", true)
    call(v, "reload")
    loaded(v, 3)
    assertEquals(listOf("/a $mobile", "/a $desktop", "/a $desktop"), requests)
  }

  @Test
  fun sessionStateIsBatchedOverOneAndAHalfSecondsFlushedAtOnceAndNeverReportedWhenPrivate() {
    val v = view(mapOf("tabId" to id("state"), "initialUrl" to url("/a")))
    loaded(v, 1)
    call(v, "loadUrl", url("/b"))
    loaded(v, 2)
    // No state has been reported yet right after two loads.
    assertTrue(of(v, "onSessionState").isEmpty())
    // After 1500 ms, one batched state is emitted, carrying index 1, the second page.
    looper.idleFor(Duration.ofMillis(1500))
    val burst = of(v, "onSessionState").single()["state"] as String
    assertEquals(1, JSONObject(burst).getInt("index"))
    call(v, "loadUrl", url("/c"))
    loaded(v, 3)
    // flushSession reports at once. After /c, the entries following the batch both carry index 2.
    tab(v).flushSession()
    val flushed = of(v, "onSessionState").drop(1).map { JSONObject(it["state"] as String).getInt("index") }
    assertEquals(listOf(2, 2), flushed)

    val p = view(mapOf("tabId" to id("state-private"), "privateMode" to true, "initialUrl" to url("/a")))
    loaded(p, 1)
    assertTrue(session(p).settings.usePrivateMode)
    // In private mode, no state is reported even after the batch delay and a flush.
    looper.idleFor(Duration.ofSeconds(2))
    tab(p).flushSession()
    assertTrue(of(p, "onSessionState").isEmpty())
  }

  @Test
  fun onlyTheLatestTopLevelPortIsKeptAndAPendingSourceExpires() {
    val v = view(mapOf("tabId" to id("ports"), "initialUrl" to url("/a"), "bootstrapScript" to "boot()"))
    loaded(v, 1)
    // No port is connected yet, so a script cannot be delivered.
    assertEquals("ERR_PAGE_NOT_READY", code { call(v, "evaluateJavaScript", "early()") })
    // A port for a frame that is not top level is disconnected at once and receives no bootstrap
    // script.
    val frame = connect(v, topLevel = false)
    assertTrue(frame.isDisconnected)
    assertTrue(frame.sources().isEmpty())
    val old = connect(v)
    // The newer top-level port replaces the old one; messages from the old port are ignored and
    // scripts go only to the new one.
    val top = connect(v)
    old.postFromExtension("stale")
    top.postFromExtension("fresh")
    assertEquals(listOf(mapOf("data" to "fresh")), of(v, "onPageMessage"))
    call(v, "evaluateJavaScript", "x()")
    assertEquals(listOf("boot()"), old.sources())
    assertEquals(listOf("boot()", "x()"), top.sources())
    // Once the current port disconnects, scripts are rejected again until another page connects.
    top.disconnectFromExtension()
    assertEquals("ERR_PAGE_NOT_READY", code { call(v, "evaluateJavaScript", "y()") })

    call(v, "reloadAndRun", "late()")
    loaded(v, 2)
    // The pending source expires within these 31 seconds, so the next page gets only the bootstrap
    // script.
    looper.idleFor(Duration.ofSeconds(31))
    assertEquals(listOf("boot()"), connect(v).sources())
  }

  @Test
  fun withoutATabFindFindsNothingAndPageScriptsAreNotReady() {
    // There is no tabId, so there is no tab. Find reports nothing, without a wrapped key, both
    // script functions reject, loadUrl resolves null and no request reaches the server.
    val v = view(mapOf("initialUrl" to url("/a")))
    assertEquals(mapOf("found" to false, "current" to 0, "total" to 0), call(v, "findInPage", "apple", true, false))
    assertEquals("ERR_PAGE_NOT_READY", code { call(v, "reloadAndRun", "x()") })
    assertEquals("ERR_PAGE_NOT_READY", code { call(v, "evaluateJavaScript", "x()") })
    assertNull(call(v, "loadUrl", url("/a")))
    assertTrue(requests.isEmpty())
  }

  /**
   * The view's first child is the PullLayout. Its children are the PullAwareGeckoView and the
   * spinner, and gecko picks the one GeckoView among them.
   */
  private val GeckoEngineView.pull get() = getChildAt(0) as PullLayout
  private val GeckoEngineView.gecko
    get() = (0 until pull.childCount).map { pull.getChildAt(it) }.filterIsInstance<PullAwareGeckoView>().single()
}
