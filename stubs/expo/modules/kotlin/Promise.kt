// Stand-in for Expo modules' Promise: what a module function settles. i, j (resolve) and k
// (reject) are the names under which the app's compiled callbacks call it.
package expo.modules.kotlin

import expo.modules.kotlin.exception.CodedException

interface Promise {
  fun resolve(value: Any?)

  fun reject(exception: CodedException)

  fun i(value: Any?) = resolve(value)

  fun j(value: Any?) = resolve(value)

  fun k(exception: CodedException) = reject(exception)
}
