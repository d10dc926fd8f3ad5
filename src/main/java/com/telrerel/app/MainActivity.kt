/*
 * Hosts the JavaScript root component "main" through an Expo-wrapped delegate with the Fabric
 * flag. It registers the splash screen before normal creation and changes back-press handling on
 * older Android versions.
 */
package com.telrerel.app

import expo.modules.ReactActivityDelegateWrapper

import android.os.Build
import android.os.Bundle

import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate

import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate

import expo.modules.splashscreen.SplashScreenManager

class MainActivity : ReactActivity() {

  override fun invokeDefaultOnBackPressed() {
    // On API 30 (R) and below, back sends the task to the background instead of finishing the
    // activity. The default handling runs only when moveTaskToBack returns false.
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      if (!moveTaskToBack(false)) {
        super.invokeDefaultOnBackPressed()
      }
    } else {
      super.invokeDefaultOnBackPressed()
    }
  }

  /**
   * Returns the name of the main component registered from JavaScript.
   */
  override fun getMainComponentName(): String = "main"

  /**
   * Returns the instance of the [ReactActivityDelegate]: a [DefaultReactActivityDelegate] using
   * [DefaultNewArchitectureEntryPoint.fabricEnabled], wrapped in a [ReactActivityDelegateWrapper].
   */
  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(
          this,
          true,
          object : DefaultReactActivityDelegate(
              this, mainComponentName, DefaultNewArchitectureEntryPoint.fabricEnabled) {})

  override fun onCreate(savedInstanceState: Bundle?) {
    SplashScreenManager.registerOnActivity(this)
    // The saved bundle is not passed on, so the superclass always starts without saved state.
    super.onCreate(null)
  }
}
