// Test side of the React host: what the missing JavaScript side does, from a Robolectric test.
package host

import android.app.Activity
import android.os.Looper

import androidx.core.content.FileProvider

import com.facebook.react.ReactApplication
import com.telrerel.app.MainActivity

import expo.modules.kotlin.PromiseImpl

import java.time.Duration
import java.util.Collections

import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

import expo.modules.ExpoReactHost

/** An event as the JavaScript side receives it: its sender (module or view), name and body. */
data class JsEvent(val sender: Any, val name: String, val body: Map<String, Any?>)

/** Starts the program: MainApplication is up, MainActivity is created, started and resumed. */
fun launchApp(): ActivityController<MainActivity> {
  // FileProvider caches each authority's roots in a static map, which outlives the test's own
  // data folders here; a device starts every process with it empty.
  FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }
      .let { (it.get(null) as MutableMap<*, *>).clear() }
  return Robolectric.buildActivity(MainActivity::class.java).setup()
}

/** The application's React host, which runs the modules and takes the JavaScript side's calls. */
val Activity.reactHost: ExpoReactHost
  get() = (application as ReactApplication).reactHost as ExpoReactHost

/** Collects every event that modules and views send from now on. */
fun ExpoReactHost.recordEvents(): MutableList<JsEvent> {
  val events = Collections.synchronizedList(mutableListOf<JsEvent>())
  eventListener = { sender, name, body -> events += JsEvent(sender, name, body) }
  return events
}

/**
 * Lets the main looper run (its clock moving on with the wait) until the promise settles, then
 * returns what it resolved with or throws the CodedException it was rejected with.
 */
fun PromiseImpl.await(timeoutMs: Long = 10_000): Any? {
  val end = System.nanoTime() + timeoutMs * 1_000_000
  val looper = shadowOf(Looper.getMainLooper())
  looper.idle()
  while (!isSettled) {
    check(System.nanoTime() < end) { "The promise did not settle within $timeoutMs ms" }
    Thread.sleep(2)
    looper.idleFor(Duration.ofMillis(2))
  }
  error?.let { throw it }
  return value
}
