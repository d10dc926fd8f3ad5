// Stand-in for React Native's DefaultNewArchitectureEntryPoint: the release level the app picks and
// whether the new renderer (Fabric) is on once React Native is loaded.
package com.facebook.react.defaults

import com.facebook.react.common.ReleaseLevel

object DefaultNewArchitectureEntryPoint {
  /** Must be set before React Native is loaded. */
  lateinit var releaseLevel: ReleaseLevel

  var fabricEnabled: Boolean = false
    private set

  /** Turns the new architecture on for the release level set before; throws if none was set. */
  fun load() {
    check(this::releaseLevel.isInitialized) { "The release level must be set before React Native is loaded" }
    fabricEnabled = true
  }
}
