package app.bridge

import android.net.Uri
import java.util.Locale
import java.util.UUID
import org.json.JSONObject
import org.mozilla.geckoview.WebExtension

/**
 * Asks the `telrerel_site` web extension for the popup setting of a site, and
 * changes it, through the Port that the extension connects.
 */
object PopupBridge {
  // The connected port, or `null` while there is none.
  private var port: WebExtension.Port? = null

  // The requests that have not been answered yet, keyed by `id`. A request that
  // arrives while there is no port is held and sent once one is there.
  private val callbacks = HashMap<String, (Boolean?) -> Unit>()
  private val pendingMessages = ArrayList<JSONObject>()

  private val portDelegate = object : WebExtension.PortDelegate {
    override fun onPortMessage(message: Any, port: WebExtension.Port) {
      if (message !is JSONObject) return
      // Removing the entry makes each callback run once; a reply with an unknown id, such as one
      // arriving after a disconnect, is ignored.
      val done = callbacks.remove(message.optString("id")) ?: return
      done(if (message.optBoolean("error")) null else message.optBoolean("allowed"))
    }

    override fun onDisconnect(port: WebExtension.Port) {
      // A disconnect from a port that was already replaced leaves the current port and its
      // requests alone.
      if (this@PopupBridge.port != port) return
      this@PopupBridge.port = null
      // The callbacks are copied and the map is cleared before any of them runs, so a callback
      // that sends again adds to an empty map, not the one being iterated.
      val waiting = callbacks.values.toList()
      callbacks.clear()
      waiting.forEach { it(null) }
    }
  }

  private val messageDelegate = object : WebExtension.MessageDelegate {
    override fun onConnect(port: WebExtension.Port) {
      this@PopupBridge.port = port
      port.setDelegate(portDelegate)
      // Held messages go out in the order they were sent.
      pendingMessages.forEach { port.postMessage(it) }
      pendingMessages.clear()
    }
  }

  fun attach(bridge: WebExtension) {
    bridge.setMessageDelegate(messageDelegate, "telrerel_site")
  }

  /** The origin to set the permission on, or `null` for anything that is not http(s). */
  fun buildOrigin(url: String, privateBrowsing: Boolean): String? {
    val uri = try {
      Uri.parse(url)
    } catch (error: Exception) {
      return null
    }

    val scheme = uri.scheme?.lowercase(Locale.ROOT)?.takeIf {
      it == "http" || it == "https"
    } ?: return null

    val host = uri.host?.lowercase(Locale.ROOT)?.takeIf { it.isNotEmpty() } ?: return null
    val defaultPort = if (scheme == "https") 443 else 80
    val port = if (uri.port == -1 || uri.port == defaultPort) "" else ":${uri.port}"
    val id = if (privateBrowsing) "^privateBrowsingId=1" else ""

    return "$scheme://$host$port$id"
  }

  /** The setting of a site, asked through the extension. `done` gets `false` when it cannot. */
  fun requestPopupsAllowed(url: String, privateBrowsing: Boolean, done: (Boolean) -> Unit) {
    val origin = buildOrigin(url, privateBrowsing)
    if (origin == null) {
      done(false)
      return
    }

    send(
      JSONObject()
        .put("type", "popupsAllowed")
        .put("origin", origin)
    ) { result -> done(result == true) }
  }

  /** Writes the setting of a site and returns whether it was applied. */
  fun setPopups(
    url: String,
    allow: Boolean,
    privateBrowsing: Boolean,
    done: (Boolean) -> Unit
  ) {
    val origin = buildOrigin(url, privateBrowsing)
    if (origin == null) {
      done(false)
      return
    }

    send(
      JSONObject()
        .put("type", "setPopups")
        .put("origin", origin)
        .put("allow", allow)
    ) { result -> done(result == allow) }
  }

  private fun send(message: JSONObject, callback: (Boolean?) -> Unit) {
    val id = UUID.randomUUID().toString()
    message.put("id", id)
    callbacks[id] = callback

    val current = port
    if (current != null) current.postMessage(message) else pendingMessages.add(message)
  }
}
