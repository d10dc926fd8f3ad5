// Stand-in for React Native's ReactHost: runs the app's surface and receives the hosting
// activity's lifecycle, activity results and back presses.
package com.facebook.react

import android.app.Activity
import android.content.Intent
import android.view.View

interface ReactHost {
  /** Starts the named component in [activity] and returns its root view. */
  fun startSurface(activity: Activity, componentName: String): View

  fun onHostResume(activity: Activity)

  fun onHostPause(activity: Activity)

  fun onHostDestroy(activity: Activity)

  fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?)

  /** True when the page side took the back press. */
  fun onBackPressed(): Boolean
}
