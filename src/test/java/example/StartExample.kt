// The start example: does the missing JavaScript side's part once. It launches MainActivity, takes
// the GeckoEngine module from the application's React host, calls two of its functions, opens a
// GeckoEngineView tab on the URL given with -Durl=... (about:blank if none) and prints what comes
// back and the events. Run it with: mvn -B test -Dtest=example.StartExample -Durl=http://127.0.0.1:8080/
package example

import android.os.Looper

import host.await
import host.launchApp
import host.reactHost

import java.time.Duration

import keystore.AndroidKeyStoreProvider

import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StartExample {
  @Test
  fun run() {
    val url = System.getProperty("url")?.takeIf { it.isNotBlank() } ?: "about:blank"
    // The device's keystore provider, which the platform would have installed.
    AndroidKeyStoreProvider.install()
    val activity = launchApp().get()
    val host = activity.reactHost
    val names = mutableListOf<String>()
    host.eventListener = { sender, name, body ->
      println("event ${sender.javaClass.simpleName}.$name $body")
      synchronized(names) { names += name }
    }
    println("module: ${host.module("GeckoEngine").javaClass.name}")
    println("installedVersion -> ${host.call("GeckoEngine", "installedVersion").await()}")
    println("integrity -> ${host.call("GeckoEngine", "integrity").await()}")

    println("opening a tab on $url")
    val view = host.createView("GeckoEngine")
    host.setProps(view, mapOf("tabId" to "example", "initialUrl" to url, "active" to true))
    // Lets the page load until it ends or fails, for at most ten seconds.
    val end = System.currentTimeMillis() + 10_000
    while (synchronized(names) { names.none { it == "onLoadEnd" || it == "onLoadError" } } &&
        System.currentTimeMillis() < end) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
      Thread.sleep(10)
    }
    host.destroyView(view)
    println("closed the tab")
  }
}
