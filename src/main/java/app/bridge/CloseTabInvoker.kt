/*
 * Passes args[0], cast to String, to closeSession on the runtime manager and returns Unit.
 */
package app.bridge

class CloseTabInvoker : (Array<Any?>) -> Any? {
  fun closeTab(args: Array<Any?>): Any? {
    GeckoRuntimeManager.instance.closeSession(args[0] as String)
    return Unit
  }

  override fun invoke(args: Array<Any?>) = closeTab(args)
}
