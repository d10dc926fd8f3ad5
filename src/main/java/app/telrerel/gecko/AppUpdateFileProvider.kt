/*
 * Declares a FileProvider subclass with no members of its own, inheriting all of its behavior.
 */
package app.telrerel.gecko

import androidx.core.content.FileProvider

class AppUpdateFileProvider : FileProvider()
