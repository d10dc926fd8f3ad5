package app.bridge

class StringArgSender : (Array<Any?>) -> Any? {
  fun dispatchStringArg(args: Array<Any?>): Any? {
    // Only args[0] is read; a non-String first argument makes the cast throw.
    GeckoRuntimeManager.instance.closeSession(args[0] as String)
    return Unit
  }

  override fun invoke(args: Array<Any?>) = dispatchStringArg(args)
}
