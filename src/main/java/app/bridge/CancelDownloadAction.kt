package app.bridge

import expo.modules.kotlin.Promise

/**
 * Invoked with an argument array and a promise; only args[0] is read.
 */
class CancelDownloadAction : (Array<Any?>, Promise) -> Unit {
  fun cancelDownload(args: Array<Any?>, promise: Promise) {
    DownloadManager.cancel(args[0] as String)
    promise.resolve(null)
  }

  override fun invoke(args: Array<Any?>, promise: Promise) = cancelDownload(args, promise)
}
