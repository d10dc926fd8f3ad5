package app.bridge

class StringArgLogger : (Array<Any?>) -> Any? {
  /**
   * Only args[0] is read; it must be a String or the cast throws.
   */
  fun logStringArg(args: Array<Any?>): Any? {
    DownloadManager.cancel(args[0] as String)
    return Unit
  }

  override fun invoke(args: Array<Any?>) = logStringArg(args)
}
