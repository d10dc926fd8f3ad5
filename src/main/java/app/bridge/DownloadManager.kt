package app.bridge

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.webkit.MimeTypeMap
import androidx.core.content.FileProvider
import org.json.JSONObject
import org.mozilla.geckoview.WebResponse
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.net.URLDecoder
import java.util.Locale
import java.util.UUID
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Saves the files that pages hand over or that are fetched on request, reports them as onDownload
 * events, and offers the saved files to other apps.
 */
object DownloadManager {
  /** The module reaches this object as `DownloadManager.instance`. */
  val instance: DownloadManager
    get() = this

  private class Download(val url: String, val fileName: String, val mimeType: String, val file: File)

  private class CancelledException : Exception("Cancelled")

  /** A thread for each running download, so a large file does not hold back a small one. */
  private val executor = Executors.newCachedThreadPool()

  private val mainHandler = Handler(Looper.getMainLooper())

  // Set by init; download gets no context of its own.
  @Volatile private var appContext: Context? = null

  // The saved downloads and the cancel flags of the running ones, by id. Both are changed only
  // while holding this object, so a download cannot be cancelled after it has been kept.
  private val saved = HashMap<String, Download>()
  private val running = HashMap<String, AtomicBoolean>()

  /**
   * Keeps the application context and takes up the downloads listed in the index, so their ids
   * keep working after a restart.
   */
  fun init(context: Context) {
    val app = context.applicationContext
    appContext = app

    val directory = File(app.filesDir, DIRECTORY)
    val index = try {
      JSONObject(File(directory, INDEX).readText())
    } catch (error: Exception) {
      JSONObject()
    }

    synchronized(this) {
      saved.clear()
      for (id in index.keys()) {
        val entry = index.getJSONObject(id)
        val fileName = entry.getString("fileName")
        val download = Download(
          entry.getString("url"),
          fileName,
          entry.getString("mimeType"),
          File(File(directory, id), fileName)
        )
        // An entry whose file has gone is dropped.
        if (download.file.isFile) saved[id] = download
      }
    }
  }

  /**
   * Saves the body of a response under a new id, off the main thread, reporting it as onDownload
   * events: "started", then "progress", then one of "done", "failed" or "cancelled".
   */
  fun download(response: WebResponse, privateMode: Boolean) {
    val id = UUID.randomUUID().toString()
    val url = response.uri
    val fileName = fileNameOf(response)
    val mimeType = mimeTypeOf(response, fileName)
    // Null when the server did not say.
    val total = header(response, "Content-Length")?.trim()?.toLongOrNull()?.takeIf { it >= 0 }

    val report: (String, Long, Long?) -> Unit = { state, received, size ->
      val body = mapOf<String, Any?>(
        "id" to id,
        "url" to url,
        "fileName" to fileName,
        "mimeType" to mimeType,
        "state" to state,
        "received" to received,
        "total" to size,
        "privateMode" to privateMode
      )
      // The handler is read when the event is sent, so it is always the module's current one.
      mainHandler.post { GeckoRuntimeManager.getMessageHandler()(EVENT, body) }
    }

    val cancel = AtomicBoolean(false)
    synchronized(this) { running[id] = cancel }
    report("started", 0L, total)

    val directory = appContext?.let { File(it.filesDir, DIRECTORY) }
    executor.execute {
      save(id, Download(url, fileName, mimeType, File(File(directory, id), fileName)), response,
        directory, total, cancel, report)
    }
  }

  /** Stops a running download; what it saved so far is removed. */
  fun cancel(id: String) {
    synchronized(this) { running[id]?.set(true) }
  }

  /**
   * Removes a saved download, or stops a running one. Answers whether there was one.
   */
  fun delete(context: Context, id: String): Boolean {
    val download = synchronized(this) {
      val cancel = running[id]
      if (cancel != null) {
        // The running download removes its own files when it stops.
        cancel.set(true)
        return true
      }

      val download = saved.remove(id) ?: return false
      writeIndex(File(context.applicationContext.filesDir, DIRECTORY), saved)
      download
    }

    download.file.parentFile?.deleteRecursively()
    return true
  }

  /**
   * Offers a saved file to other apps through a chooser. Answers false for an unknown id or when
   * nothing could be started.
   */
  fun shareFile(context: Context, id: String, subject: String?): Boolean {
    val download = synchronized(this) { saved[id] } ?: return false

    return try {
      val intent = Intent(Intent.ACTION_SEND)
        .setType(download.mimeType)
        .putExtra(Intent.EXTRA_STREAM, uriOf(context, download))
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
      if (subject != null) intent.putExtra(Intent.EXTRA_SUBJECT, subject)

      start(context, Intent.createChooser(intent, null))
      true
    } catch (error: Exception) {
      false
    }
  }

  /**
   * Opens a saved file with its type, an APK with the installer's; `mode` "chooser" lets the user
   * pick the app. Answers false for an unknown id or when nothing could be started.
   */
  fun openFile(context: Context, id: String, mode: String?): Boolean {
    val download = synchronized(this) { saved[id] } ?: return false
    val type = if (AppUpdater.isApkDownload(download.fileName, download.mimeType)) {
      APK_CONTENT_TYPE
    } else {
      download.mimeType
    }

    return try {
      val intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(uriOf(context, download), type)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

      start(context, if (mode == MODE_CHOOSER) Intent.createChooser(intent, null) else intent)
      true
    } catch (error: Exception) {
      false
    }
  }

  private fun save(
    id: String,
    download: Download,
    response: WebResponse,
    directory: File?,
    total: Long?,
    cancel: AtomicBoolean,
    report: (String, Long, Long?) -> Unit
  ) {
    var received = 0L
    val body = response.body

    // CancelledException is caught before Exception, or a cancel would read as a failure.
    val state = try {
      if (directory == null || body == null || response.statusCode !in 200..299) {
        throw IOException("Nothing to save")
      }

      download.file.parentFile!!.mkdirs()
      body.use { input ->
        FileOutputStream(download.file).use { output ->
          val buffer = ByteArray(BUFFER_SIZE)
          // Starting at 0 reports the first chunk at once.
          var last = 0L

          while (true) {
            if (cancel.get()) throw CancelledException()

            val count = input.read(buffer)
            if (count < 0) break

            output.write(buffer, 0, count)
            received += count

            // Progress is reported at most once per interval.
            val now = System.currentTimeMillis()
            if (now - last >= PROGRESS_INTERVAL_MS) {
              last = now
              report("progress", received, total)
            }
          }
        }
      }

      synchronized(this) {
        // A cancel that came after the last read still wins. The download is kept only once the
        // index lists it.
        if (cancel.get()) throw CancelledException()
        writeIndex(directory, saved + (id to download))
        saved[id] = download
        running.remove(id)
      }
      "done"
    } catch (error: CancelledException) {
      "cancelled"
    } catch (error: Exception) {
      "failed"
    }

    synchronized(this) { running.remove(id) }

    if (state != "done") {
      // What was saved so far is removed; the body may not have been read at all.
      try {
        body?.close()
        if (directory != null) download.file.parentFile?.deleteRecursively()
      } catch (error: Exception) {
      }
    }

    // When done, the total is what was received, so the last event reads as complete.
    report(state, received, if (state == "done") received else total)
  }

  // Called while holding this object.
  private fun writeIndex(directory: File, downloads: Map<String, Download>) {
    val index = JSONObject()
    for ((id, download) in downloads) {
      index.put(
        id,
        JSONObject()
          .put("url", download.url)
          .put("fileName", download.fileName)
          .put("mimeType", download.mimeType)
      )
    }

    directory.mkdirs()
    File(directory, INDEX).writeText(index.toString())
  }

  private fun uriOf(context: Context, download: Download): Uri =
    FileProvider.getUriForFile(context, "${context.packageName}.appupdate", download.file)

  private fun start(context: Context, intent: Intent) {
    // Without an activity, the app that is started needs a new task.
    if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    context.startActivity(intent)
  }

  // The engine's headers are looked up without regard to case.
  private fun header(response: WebResponse, name: String): String? = response.headers[name]

  /**
   * The name from Content-Disposition (`filename*` first, then `filename`), else the last segment
   * of the URL's path.
   */
  private fun fileNameOf(response: WebResponse): String {
    val disposition = header(response, "Content-Disposition")

    val encoded = disposition?.let { ENCODED_NAME.find(it) }?.let {
      try {
        // "+" is kept as it is; only percent escapes are decoded.
        URLDecoder.decode(
          it.groupValues[2].trim().replace("+", "%2B"),
          it.groupValues[1].ifEmpty { "UTF-8" }
        )
      } catch (error: Exception) {
        null
      }
    }
    val plain = disposition?.let { PLAIN_NAME.find(it) }?.groupValues?.get(1)

    return safeName(
      encoded?.takeIf { it.isNotBlank() }
        ?: plain?.takeIf { it.isNotBlank() }
        ?: Uri.parse(response.uri).lastPathSegment
    )
  }

  /**
   * Only the last part of a path is kept, characters that file systems refuse become "_", and
   * leading dots go, so the name cannot leave the download's folder or be hidden.
   */
  private fun safeName(name: String?): String {
    val safe = (name ?: "")
      .substringAfterLast('/')
      .substringAfterLast('\\')
      .replace(UNSAFE_CHARACTERS, "_")
      .trim()
      .trimStart('.')
      .trim()

    return safe.ifEmpty { DEFAULT_NAME }
  }

  /**
   * The Content-Type without its parameters; when missing or generic, the type the name's
   * extension gives.
   */
  private fun mimeTypeOf(response: WebResponse, fileName: String): String {
    val type = header(response, "Content-Type")
      ?.substringBefore(';')
      ?.trim()
      ?.lowercase(Locale.ROOT)

    if (!type.isNullOrEmpty() && type != DEFAULT_CONTENT_TYPE) return type

    val extension = fileName.substringAfterLast('.', "").lowercase(Locale.ROOT)
    return MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension) ?: DEFAULT_CONTENT_TYPE
  }

  private val ENCODED_NAME = Regex("filename\\*\\s*=\\s*([^']*)'[^']*'([^;]+)", RegexOption.IGNORE_CASE)
  private val PLAIN_NAME = Regex("filename\\s*=\\s*\"?([^\";]*)\"?", RegexOption.IGNORE_CASE)
  private val UNSAFE_CHARACTERS = Regex("[\\x00-\\x1f\"*:<>?|]")

  private const val EVENT = "onDownload"
  private const val DIRECTORY = "downloads"
  private const val INDEX = "index.json"
  private const val DEFAULT_NAME = "download"
  private const val DEFAULT_CONTENT_TYPE = "application/octet-stream"
  private const val APK_CONTENT_TYPE = "application/vnd.android.package-archive"
  private const val MODE_CHOOSER = "chooser"
  private const val BUFFER_SIZE = 64 * 1024
  private const val PROGRESS_INTERVAL_MS = 250L
}
