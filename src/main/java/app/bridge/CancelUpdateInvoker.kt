/*
 * Ignores its arguments, calls cancel on the AppUpdater instance, then returns Unit.
 */
package app.bridge

class CancelUpdateInvoker : (Array<Any?>) -> Any? {
  fun runControlAction(args: Array<Any?>): Any? {
    AppUpdater.instance.cancel()
    return Unit
  }

  override fun invoke(args: Array<Any?>) = runControlAction(args)
}
