package app.bridge

import expo.modules.kotlin.Promise

/**
 * Invoked with an argument array and a promise; the array is never read.
 */
class StringPromiseLogger : (Array<Any?>, Promise) -> Unit {
  fun logStringMessage(args: Array<Any?>, promise: Promise) {
    // The promise itself is passed on as the argument.
    DownloadManager.cancel(promise as String)
  }

  override fun invoke(args: Array<Any?>, promise: Promise) = logStringMessage(args, promise)
}
