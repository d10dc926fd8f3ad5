/*
 * Drives the app-update functions of the GeckoEngine module through a launched app, using a local
 * HttpServer as the update source and the cache folder app-update as the place to check. setUp
 * serves a 300 000-byte body at three paths: one that honours Range requests, one held back until
 * the release latch opens, and one that answers not found. Each test calls downloadUpdate,
 * installUpdate, cancelUpdate or discardUpdate, then checks the files left in that folder, the
 * recorded onUpdateProgress events, started activities and rejection codes.
 */
package app.bridge

import android.content.Intent
import android.content.pm.ApplicationInfo
import android.net.Uri
import android.os.Looper
import com.sun.net.httpserver.HttpServer
import expo.modules.kotlin.PromiseImpl
import expo.modules.kotlin.exception.CodedException
import host.holdBack
import host.notFound
import host.JsEvent
import host.await
import host.launchApp
import host.reactHost
import host.recordEvents
import java.io.File
import java.net.InetSocketAddress
import java.security.MessageDigest
import java.util.Collections
import java.util.concurrent.CountDownLatch
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import expo.modules.ExpoReactHost

@RunWith(RobolectricTestRunner::class)
class AppUpdaterTest {
  /**
   * Each byte is its index times 31, wrapped to a byte, so a resume that joins the wrong offsets
   * shows up as a mismatch; sha is the lowercase hex digest and also names the finished file.
   */
  private val body = ByteArray(300_000) { (it * 31).toByte() }
  private val sha = sha256(body)
  private val release = CountDownLatch(1)
  /**
   * Holds each request's Range header, or null when there was none; the server appends from its
   * own thread, hence the synchronized list.
   */
  private val requests = Collections.synchronizedList(mutableListOf<String?>())
  private val app get() = RuntimeEnvironment.getApplication()
  private val dir get() = File(app.cacheDir, "app-update")
  private lateinit var server: HttpServer
  private lateinit var host: ExpoReactHost
  private lateinit var events: MutableList<JsEvent>

  @Before
  fun setUp() {
    server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    // Answers a Range request with the rest of the file, anything else with all of it.
    server.createContext("/update.apk") {
      val range = it.requestHeaders.getFirst("Range")
      requests += range
      // For "bytes=100000-", from is 100000, so the reply is 206 with 200000 bytes and
      // Content-Range "bytes 100000-299999/300000".
      val from = range?.removePrefix("bytes=")?.removeSuffix("-")?.toInt() ?: 0
      if (range != null) it.responseHeaders.add("Content-Range", "bytes $from-${body.size - 1}/${body.size}")
      it.sendResponseHeaders(if (range != null) 206 else 200, (body.size - from).toLong())
      it.responseBody.use { out -> out.write(body, from, body.size - from) }
    }
    server.holdBack("/slow.apk", body, release)
    server.notFound("/missing.apk")
    server.start()
    // Plain http to the local server is accepted only in a debuggable app.
    app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
    host = launchApp().get().reactHost
    events = host.recordEvents()
  }

  @After
  fun tearDown() {
    release.countDown()
    // AppUpdater is one object for all tests: none leaves a downloaded update behind.
    call("discardUpdate")
    server.stop(0)
  }

  private fun sha256(bytes: ByteArray) =
      MessageDigest.getInstance("SHA-256").digest(bytes).joinToString("") { "%02x".format(it) }

  private fun url(path: String) = "http://127.0.0.1:${server.address.port}$path"

  private fun call(function: String, vararg args: Any?) = host.call("GeckoEngine", function, *args).await()

  /**
   * Answers the error code of a rejected promise; fail always throws, and the throw after it only
   * gives every path a result.
   */
  private fun rejection(promise: PromiseImpl): String {
    try {
      promise.await()
    } catch (error: CodedException) {
      return error.code
    }
    fail("The promise resolved")
    throw AssertionError()
  }

  /**
   * Returns the promise unawaited, so a test can await it or pass it to rejection.
   */
  private fun download(path: String, checksum: String = sha) =
      host.call("GeckoEngine", "downloadUpdate", url(path), checksum)

  /**
   * Snapshots the bodies of onUpdateProgress events under the list's lock, since events may still
   * be added while it is read.
   */
  private fun progress() = synchronized(events) { events.filter { it.name == "onUpdateProgress" }.map { it.body } }

  @Test
  fun installedVersionIsTheManifests() {
    assertEquals(mapOf("versionCode" to 1, "versionName" to "1.0.0"), call("installedVersion"))
  }

  @Test
  fun downloadedUpdateIsCheckedThenHandedToTheInstaller() {
    // The checksum is taken in either case.
    assertNull(download("/update.apk", sha.uppercase()).await())

    assertArrayEquals(body, File(dir, "$sha.apk").readBytes())
    val progress = progress()
    assertTrue(progress.isNotEmpty())
    // Numbers in event bodies are compared as Doubles, so 300000 is checked as 300000.0.
    assertEquals(mapOf("received" to body.size.toDouble(), "total" to body.size.toDouble()), progress.last())

    call("installUpdate")
    val intent = shadowOf(app).nextStartedActivity
    assertEquals(Intent.ACTION_VIEW, intent.action)
    // The provider's paths resource serves the cache folder app-update/ under its name.
    assertEquals(Uri.parse("content://com.telrerel.app.appupdate/app_update/$sha.apk"), intent.data)
    assertEquals("application/vnd.android.package-archive", intent.type)
    assertTrue(intent.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
  }

  @Test
  fun aPartialFileIsResumedAndAFinishedOneReused() {
    dir.mkdirs()
    val part = File(dir, "$sha.apk.part")
    part.writeBytes(body.copyOf(100_000))

    assertNull(download("/update.apk").await())

    // Exactly one request was made, starting at 100000, the length of the part file.
    assertEquals(listOf("bytes=100000-"), requests)
    assertArrayEquals(body, File(dir, "$sha.apk").readBytes())
    assertFalse(part.exists())
    // Counting starts from the bytes already on disk, so even the first event is past 100000.
    assertTrue((progress().first()["received"] as Double) > 100_000)
    assertEquals(body.size.toDouble(), progress().last()["total"])

    // The same update asked for again is taken from disk after its checksum is checked.
    assertNull(download("/update.apk").await())
    // Still one request, so the second call made none.
    assertEquals(1, requests.size)
  }

  @Test
  fun failedDownloadsRejectWithTheirCodes() {
    // The checksum of a single byte does not match the body, so the download ends in
    // CHECKSUM_MISMATCH.
    assertEquals("CHECKSUM_MISMATCH", rejection(download("/update.apk", sha256(byteArrayOf(1)))))
    // The bad bytes are not kept for a resume.
    assertEquals(emptyList<String>(), dir.list()!!.toList())

    assertEquals("DOWNLOAD_FAILED", rejection(download("/missing.apk")))

    // Without the debuggable flag, plain http is refused; the request count staying at 1 shows the
    // refusal comes before any connection.
    app.applicationInfo.flags = app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
    assertEquals("DOWNLOAD_FAILED", rejection(download("/update.apk")))
    assertEquals(1, requests.size)
  }

  @Test
  fun cancelUpdateStopsARunningDownload() {
    val promise = download("/slow.apk")
    val end = System.currentTimeMillis() + 10_000
    // Waits up to ten seconds for the first progress event, idling the main looper so posted
    // events are delivered; the body is still held back, so the download is mid-transfer when
    // cancelled.
    while (progress().isEmpty()) {
      check(System.currentTimeMillis() < end) { "No progress" }
      Thread.sleep(2)
      shadowOf(Looper.getMainLooper()).idle()
    }

    call("cancelUpdate")
    release.countDown()

    assertEquals("CANCELLED", rejection(promise))
    // No finished file is kept for a cancelled download.
    assertFalse(File(dir, "$sha.apk").exists())
  }

  @Test
  fun installUpdateNeedsADownloadedUpdateThatWasNotDiscarded() {
    // Before any download, there is nothing to install.
    assertEquals("NOT_DOWNLOADED", rejection(host.call("GeckoEngine", "installUpdate")))

    assertNull(download("/update.apk").await())
    call("discardUpdate")

    // The clean-up is queued behind any download, so it may finish a moment after the call.
    val end = System.currentTimeMillis() + 5_000
    while (dir.exists() && System.currentTimeMillis() < end) Thread.sleep(5)
    assertFalse(dir.exists())
    assertEquals("NOT_DOWNLOADED", rejection(host.call("GeckoEngine", "installUpdate")))
    assertNull(shadowOf(app).nextStartedActivity)
  }
}
