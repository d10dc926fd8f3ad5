/*
 * Runs the GeckoEngine download functions against a local HttpServer on a free loopback port and
 * watches the onDownload events the module emits through the React host. Each test starts a
 * download and waits for an event with a terminal state. It then checks the saved file under
 * filesDir/downloads/<id>/, or the intents that open and share produce, or what cancel and delete
 * leave behind. The release latch links the held-back route with the cancel test and with
 * tearDown. Events pile up in a recorded list, so the helpers poll and idle the main looper until
 * the wanted state appears.
 */
package app.bridge

import android.content.Intent
import android.net.Uri
import android.os.Looper
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import com.telrerel.app.MainActivity
import host.holdBack
import host.notFound
import host.JsEvent
import host.await
import host.launchApp
import host.reactHost
import host.recordEvents
import java.io.File
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import expo.modules.ExpoReactHost

@RunWith(RobolectricTestRunner::class)
class DownloadManagerTest {
  /**
   * 300,000 bytes of a repeating 0..255 pattern: large enough to produce progress events between
   * started and done, and varied enough that a shifted or dropped chunk fails the array
   * comparison.
   */
  private val body = ByteArray(300_000) { it.toByte() }
  private val release = CountDownLatch(1)
  private val app get() = RuntimeEnvironment.getApplication()
  private lateinit var server: HttpServer
  private lateinit var controller: ActivityController<MainActivity>
  private lateinit var host: ExpoReactHost
  private lateinit var events: MutableList<JsEvent>

  @Before
  fun setUp() {
    server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    server.createContext("/files/report") {
      it.responseHeaders.add("Content-Type", "application/pdf; charset=binary")
      it.responseHeaders.add(
        "Content-Disposition", "attachment; filename=\"plain.pdf\"; filename*=UTF-8''Q3%20r%C3%A9sum%C3%A9.pdf")
      send(it, body)
    }
    server.createContext("/apps/latest") {
      it.responseHeaders.add("Content-Type", "application/octet-stream")
      // A name with ../ segments, which is expected to be saved as setup.apk inside the download's
      // own folder.
      it.responseHeaders.add("Content-Disposition", "attachment; filename=\"../../setup.apk\"")
      send(it, body)
    }
    // The slow route is given release; tearDown counts it down so that a request still waiting on
    // it can end before the server stops.
    server.holdBack("/slow/movie.mp4", body, release)
    server.notFound("/gone/")
    server.start()
    controller = launchApp()
    host = controller.get().reactHost
    events = host.recordEvents()
  }

  @After
  fun tearDown() {
    // Counting down a latch that is already open has no effect, so this runs whether or not the
    // test released it.
    release.countDown()
    server.stop(0)
  }

  private fun send(exchange: HttpExchange, bytes: ByteArray) {
    // Declaring the exact length lets the module report a known total in its started event.
    exchange.sendResponseHeaders(200, bytes.size.toLong())
    exchange.responseBody.use { it.write(bytes) }
  }

  private fun call(function: String, vararg args: Any?) = host.call("GeckoEngine", function, *args).await()

  /**
   * Takes the snapshot while holding the list's monitor and keeps onDownload bodies in arrival
   * order.
   */
  private fun downloads() = synchronized(events) { events.filter { it.name == "onDownload" }.map { it.body } }

  /** Lets the main looper run until an onDownload event matches, then returns all of them. */
  private fun awaitEvent(match: (Map<String, Any?>) -> Boolean): List<Map<String, Any?>> {
    val end = System.currentTimeMillis() + 10_000
    // The deadline is checked before each sleep, so a timeout throws and shows the events seen so
    // far; the result holds every onDownload event, not only the one that matched.
    while (downloads().none(match)) {
      check(System.currentTimeMillis() < end) { "No such event in ${downloads()}" }
      Thread.sleep(2)
      shadowOf(Looper.getMainLooper()).idle()
    }
    return downloads()
  }

  private fun download(path: String, privateMode: Boolean = false): List<Map<String, Any?>> {
    call("download", "http://127.0.0.1:${server.address.port}$path", privateMode)
    // done, failed and cancelled each end a download, so waiting for any of them covers both
    // success and failure.
    return awaitEvent { it["state"] in setOf("done", "failed", "cancelled") }
  }

  @Test
  fun downloadIsSavedUnderItsNameWithEventsInOrder() {
    val events = download("/files/report", privateMode = true)

    val states = events.map { it["state"] }
    assertEquals("started", states.first())
    assertEquals("done", states.last())
    // A size above 2 ensures at least one progress event between started and done.
    assertTrue(states.size > 2 && states.subList(1, states.size - 1).all { it == "progress" })
    val done = events.last()
    assertEquals(listOf(done["id"]), events.map { it["id"] }.distinct())
    // The total in the started event comes from the declared Content-Length.
    assertEquals(body.size.toLong(), events.first()["total"])
    assertEquals(body.size.toLong(), done["received"])
    assertEquals("Q3 résumé.pdf", done["fileName"])
    // The charset parameter is stripped from the reported type.
    assertEquals("application/pdf", done["mimeType"])
    assertEquals(true, done["privateMode"])
    assertArrayEquals(body, File(app.filesDir, "downloads/${done["id"]}/Q3 résumé.pdf").readBytes())
  }

  @Test
  fun cancelStopsARunningDownloadAndRemovesIt() {
    call("download", "http://127.0.0.1:${server.address.port}/slow/movie.mp4", false)
    // Waiting for a progress event makes sure the download is running before it is cancelled.
    val id = awaitEvent { it["state"] == "progress" }.first()["id"] as String

    call("cancelDownload", id)
    // The held response is released only after the cancel, so the cancel acts on a download still
    // in flight.
    release.countDown()

    assertEquals("cancelled", awaitEvent { it["state"] == "cancelled" }.last()["state"])
    assertFalse(File(app.filesDir, "downloads/$id").exists())
    // A cancelled download leaves no record, so openDownload answers false.
    assertEquals(false, call("openDownload", id, null))
  }

  @Test
  fun deleteRemovesASavedDownloadOnce() {
    val id = download("/files/report").last()["id"]

    assertEquals(true, call("deleteDownload", id))
    assertFalse(File(app.filesDir, "downloads/$id").exists())
    // The second delete finds nothing and answers false.
    assertEquals(false, call("deleteDownload", id))
  }

  @Test
  fun shareAndOpenStartTheirIntentsAfterARestart() {
    val done = download("/apps/latest").last()
    val id = done["id"] as String
    assertEquals("setup.apk", done["fileName"])
    // The module is created again, and its OnCreate takes up the saved downloads.
    controller.pause().stop().destroy()
    controller = launchApp()
    // The file is reached through a content URI whose path segments are the id and the saved name,
    // rather than through a file path.
    val uri = Uri.parse("content://com.telrerel.app.appupdate/downloads/$id/setup.apk")

    assertEquals(true, call("shareDownload", id, "Setup"))
    val chooser = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_CHOOSER, chooser.action)
    assertTrue(chooser.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)
    val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
    assertEquals(Intent.ACTION_SEND, send.action)
    // The share intent carries the recorded mime type, while the view intent below uses the
    // package-archive type for the .apk.
    assertEquals(done["mimeType"], send.type)
    assertEquals(uri, send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java))
    assertEquals("Setup", send.getStringExtra(Intent.EXTRA_SUBJECT))
    // FLAG_ACTIVITY_NEW_TASK is required because these activities start from the application
    // context, not from an activity.
    assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)

    assertEquals(true, call("openDownload", id, null))
    val view = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, view.action)
    assertEquals(uri, view.data)
    assertEquals("application/vnd.android.package-archive", view.type)
    assertTrue(view.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
    assertTrue(view.flags and Intent.FLAG_ACTIVITY_NEW_TASK != 0)

    // Passing "chooser" wraps the view intent in a chooser.
    assertEquals(true, call("openDownload", id, "chooser"))
    assertEquals(Intent.ACTION_CHOOSER, shadowOf(app).nextStartedActivity.action)
  }

  @Test
  fun aFailedDownloadIsNotKeptAndUnknownIdsAnswerFalse() {
    val failed = download("/gone/old%20notes.txt").last()
    assertEquals("failed", failed["state"])
    // The name is expected to be the last URL segment, percent-decoded, so %20 becomes a space.
    assertEquals("old notes.txt", failed["fileName"])

    assertEquals(false, call("openDownload", failed["id"], null))
    assertEquals(false, call("shareDownload", "unknown", null))
    assertEquals(false, call("deleteDownload", "unknown"))
    // None of the false answers started an activity.
    assertNull(shadowOf(app).nextStartedActivity)
  }
}
