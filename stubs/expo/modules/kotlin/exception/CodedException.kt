// Stand-in for Expo modules' CodedException: an error with a code that a promise is rejected with.
package expo.modules.kotlin.exception

open class CodedException(
    val code: String,
    message: String?,
    cause: Throwable?,
) : Exception(message, cause)
