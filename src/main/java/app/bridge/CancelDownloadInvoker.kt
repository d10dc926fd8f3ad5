/*
 * Casts args[0] to String, passes it to DownloadManager.cancel and returns Unit. A non-String
 * first argument throws.
 */
package app.bridge

class CancelDownloadInvoker : (Array<Any?>) -> Any? {
  fun cancelDownload(args: Array<Any?>): Any? {
    DownloadManager.cancel(args[0] as String)
    return Unit
  }

  override fun invoke(args: Array<Any?>) = cancelDownload(args)
}
