package app.bridge

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.os.Handler
import android.os.Looper
import androidx.core.content.FileProvider
import androidx.core.content.pm.PackageInfoCompat
import expo.modules.kotlin.exception.CodedException
import java.io.File
import java.io.FileOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

private class CancelledException : Exception("Cancelled")

/**
 * Downloads an app update, checks its SHA-256, and hands it to the system
 * installer.
 */
object AppUpdater {
  /** The callers that reach this object as `instance`. */
  val instance get() = this

  /**
   * Checked after lowercasing, so uppercase hex is accepted; the value also names the files, so it
   * can hold only hex digits.
   */
  private val checksumPattern = Regex("^[0-9a-f]{64}$")

  /**
   * One thread, so downloads and clean-ups run one after another in the order they were started.
   */
  private val executor = Executors.newSingleThreadExecutor()

  private val mainHandler = Handler(Looper.getMainLooper())

  // The download that is running, and the one that was done last.
  @Volatile private var cancelFlag: AtomicBoolean? = null
  @Volatile private var downloadedFile: File? = null

  /**
   * Whether an address or content type is that of an APK.
   */
  fun isApkDownload(url: String?, contentType: String?): Boolean {
    if (contentType.equals(APK_CONTENT_TYPE, ignoreCase = true)) return true

    return url?.substringBefore('?')?.endsWith(".apk", ignoreCase = true) == true
  }

  /** The version code and name of the installed app. */
  fun getVersionInfo(context: Context): Map<String, Any> {
    val info = context.packageManager.getPackageInfo(context.packageName, 0)

    return mapOf(
      "versionCode" to PackageInfoCompat.getLongVersionCode(info).toInt(),
      "versionName" to (info.versionName ?: "")
    )
  }

  /**
   * Starts downloading an update. `progress` gets `received` and `total`, where
   * `total` is `-1` when the server did not say. `done` runs once, with `null`
   * when the file downloaded and was checked, and with the failure otherwise.
   */
  fun startDownload(
    context: Context,
    url: String,
    sha256: String,
    progress: (Long, Long) -> Unit,
    done: (CodedException?) -> Unit
  ) {
    val checksum = sha256.lowercase(Locale.ROOT)
    val source = try {
      URL(url)
    } catch (error: Exception) {
      null
    }

    // Plain HTTP is accepted only in debuggable builds.
    val local = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
    val accepted = source?.let {
      it.protocol == "https" || (it.protocol == "http" && local)
    } == true

    if (source == null || !accepted || !checksumPattern.matches(checksum)) {
      done(error("DOWNLOAD_FAILED", "Not an update that can be downloaded"))
      return
    }

    // The running download is told to stop; the new one gets its own flag, which the old one
    // cannot clear.
    cancelFlag?.set(true)
    val cancel = AtomicBoolean(false)
    cancelFlag = cancel

    val directory = File(context.cacheDir, DIRECTORY)
    executor.execute {
      runDownload(directory, checksum, cancel, source, progress, done)
    }
  }

  /** Stops the download that is running, if there is one. */
  fun cancel() {
    cancelFlag?.set(true)
  }

  /**
   * Sends the downloaded update to the system installer.
   */
  fun install(context: Context, activity: Activity?) {
    // Set only after the file matched the checksum.
    val file = downloadedFile?.takeIf { it.isFile }
      ?: throw error("NOT_DOWNLOADED", "There is no downloaded update")

    try {
      val uri = FileProvider.getUriForFile(
        context,
        "${context.packageName}.appupdate",
        file
      )
      val intent = Intent(Intent.ACTION_VIEW)
        .setDataAndType(uri, APK_CONTENT_TYPE)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)

      if (activity != null) {
        activity.startActivity(intent)
      } else {
        // Without an activity, the installer needs a new task.
        context.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
      }
    } catch (error: Exception) {
      throw error("INSTALL_FAILED", "The installer could not be opened")
    }
  }

  /**
   * Stops any running download and deletes the updates downloaded so far.
   */
  fun cleanUp(context: Context) {
    cancelFlag?.set(true)

    val directory = File(context.cacheDir, DIRECTORY)
    executor.execute {
      // Queued behind any running download, so a download that finishes first cannot leave this
      // pointing to a deleted file.
      downloadedFile = null

      try {
        directory.deleteRecursively()
      } catch (error: Exception) {
      }
    }
  }

  private fun runDownload(
    directory: File,
    checksum: String,
    cancel: AtomicBoolean,
    source: URL,
    progress: (Long, Long) -> Unit,
    done: (CodedException?) -> Unit
  ) {
    var failure: CodedException? = null

    // CancelledException and CodedException are caught before Exception, or both would become
    // DOWNLOAD_FAILED.
    try {
      directory.mkdirs()
      // Named by checksum, so when the same update is asked for again, a finished file is reused
      // and a partial one is resumed.
      val file = File(directory, "$checksum.apk")
      val part = File(directory, "$checksum.apk${PART_EXTENSION}")

      // The files of other downloads are deleted.
      directory.listFiles()?.forEach {
        if (it != file && it != part) it.delete()
      }
      // Cleared until the file on disk has been checked again.
      downloadedFile = null

      // A kept file is hashed again before it is used; a mismatch downloads it anew.
      if (!file.isFile || computeSha256(file, cancel) != checksum) {
        file.delete()
        downloadTo(source, part, cancel) { received, total ->
          mainHandler.post { progress(received, total) }
        }

        if (computeSha256(part, cancel) != checksum) {
          // Deleted so that the next attempt starts from zero instead of resuming bad bytes.
          part.delete()
          throw error("CHECKSUM_MISMATCH", "The file is not the one that was published")
        }

        if (!part.renameTo(file)) {
          throw error("DOWNLOAD_FAILED", "The file could not be kept")
        }
      }

      downloadedFile = file
    } catch (error: CancelledException) {
      failure = error("CANCELLED", "Stopped")
    } catch (error: CodedException) {
      failure = error
    } catch (error: Exception) {
      failure = error("DOWNLOAD_FAILED", "The download did not finish")
    }

    // The flag is cleared only if no newer download has replaced it.
    if (cancelFlag == cancel) cancelFlag = null

    // done runs once, on the main thread, whatever happened.
    mainHandler.post { done(failure) }
  }

  private fun downloadTo(
    source: URL,
    file: File,
    cancel: AtomicBoolean,
    progress: (Long, Long) -> Unit
  ) {
    // Bytes already in the part file are asked for again only from their end, through a Range
    // header.
    var received = if (file.isFile) file.length() else 0L
    val connection = source.openConnection() as HttpURLConnection

    try {
      connection.connectTimeout = CONNECT_TIMEOUT_MS
      connection.readTimeout = READ_TIMEOUT_MS
      connection.instanceFollowRedirects = true
      // No compression, so the bytes counted and resumed from are those of the file itself.
      connection.setRequestProperty("Accept-Encoding", "identity")

      if (received > 0) {
        connection.setRequestProperty("Range", "bytes=$received-")
      }

      val code = connection.responseCode
      // Nothing is left: the checksum of the file is compared once more, and
      // the download is discarded only when that fails as well.
      if (code == 416 && received > 0) return

      // Only the 206 continues the file, anything else starts it over.
      val resuming = code == 206 && received > 0
      if (code != 200 && !resuming) {
        throw error("DOWNLOAD_FAILED", "The server answered $code")
      }
      // A 200 sends the whole file, so the part file is overwritten from the start.
      if (!resuming) received = 0L

      // The total is -1 when the server sends no length.
      val length = connection.contentLengthLong
      // With 1000 bytes kept and a 206 of length 500, the total is 1500.
      val total = if (length > 0) received + length else -1L

      connection.inputStream.use { input ->
        FileOutputStream(file, resuming).use { output ->
          val buffer = ByteArray(64 * 1024)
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
              progress(received, total)
            }
          }
        }
      }

      // When the length was unknown, the last report gives received as the total, so it reads as
      // complete.
      progress(received, if (total > 0) total else received)
    } finally {
      connection.disconnect()
    }
  }

  private fun computeSha256(file: File, cancel: AtomicBoolean): String {
    val digest = MessageDigest.getInstance("SHA-256")
    val buffer = ByteArray(BUFFER_SIZE)

    file.inputStream().use { input ->
      while (true) {
        if (cancel.get()) throw CancelledException()

        val count = input.read(buffer)
        if (count < 0) break
        digest.update(buffer, 0, count)
      }
    }

    // Adding 0x100 and dropping the first digit keeps a leading zero: 0x0a gives "10a", then "0a".
    return digest.digest().joinToString("") {
      ((it.toInt() and 0xFF) + 0x100).toString(16).substring(1)
    }
  }

  private const val DIRECTORY = "app-update"
  private const val APK_CONTENT_TYPE = "application/vnd.android.package-archive"
  private const val PART_EXTENSION = ".part"
  private const val BUFFER_SIZE = 256 * 1024
  private const val CONNECT_TIMEOUT_MS = 20_000
  private const val READ_TIMEOUT_MS = 30_000
  private const val PROGRESS_INTERVAL_MS = 250L

  private fun error(code: String, message: String): CodedException =
    CodedException(code, message, null)
}
