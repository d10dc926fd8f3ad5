// Stand-in for Expo modules' promise implementation: keeps what the promise was settled with, which
// is what the JavaScript side receives. The first settling counts; later ones are logged.
package expo.modules.kotlin

import android.util.Log

import expo.modules.kotlin.exception.CodedException

class PromiseImpl : Promise {
  @Volatile
  var isSettled = false
    private set

  @Volatile
  var value: Any? = null
    private set

  @Volatile
  var error: CodedException? = null
    private set

  override fun resolve(value: Any?) = settle(value, null)

  override fun reject(exception: CodedException) = settle(null, exception)

  @Synchronized
  private fun settle(value: Any?, error: CodedException?) {
    if (isSettled) {
      Log.e("ExpoModules", "Promise settled twice; ignored: ${error ?: value}")
      return
    }
    this.value = value
    this.error = error
    isSettled = true
  }
}
