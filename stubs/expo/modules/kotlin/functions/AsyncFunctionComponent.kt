// Stand-in for Expo modules' asynchronous function: called by name with the JavaScript side's
// arguments on its queue. When its last parameter is a Promise the body settles the promise;
// otherwise the returned value resolves it. A thrown CodedException rejects it; any other
// exception rejects it as ERR_UNEXPECTED.
package expo.modules.kotlin.functions

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.CodedException

class AsyncFunctionComponent(
    val name: String,
    parameterTypes: Array<Class<*>>,
    private val body: (Array<Any?>) -> Any?,
) {
  private val takesPromise = parameterTypes.lastOrNull() == Promise::class.java

  /** The number of arguments that the JavaScript side passes. */
  val argumentCount = if (takesPromise) parameterTypes.size - 1 else parameterTypes.size

  internal var queue = Queue.DEFAULT

  fun runOnQueue(queue: Queue): AsyncFunctionComponent {
    this.queue = queue
    return this
  }

  internal fun call(args: List<Any?>, promise: Promise) {
    try {
      if (args.size != argumentCount) {
        throw CodedException(
            "ERR_INVALID_ARGS_NUMBER", "$name takes $argumentCount arguments, received ${args.size}", null)
      }
      if (takesPromise) {
        body((args + promise).toTypedArray())
      } else {
        val result = body(args.toTypedArray())
        promise.resolve(if (result == Unit) null else result)
      }
    } catch (e: CodedException) {
      promise.reject(e)
    } catch (e: Exception) {
      promise.reject(CodedException("ERR_UNEXPECTED", e.message ?: e.toString(), e))
    }
  }
}
