// Stand-in for React Native's entry point that loads React Native for the application (H_2.a).
package com.facebook.react

import android.content.Context

import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

object H_2 {
  /** Loads React Native with the new architecture at the release level set before. */
  @JvmStatic
  fun a(context: Context) {
    DefaultNewArchitectureEntryPoint.load()
  }
}
