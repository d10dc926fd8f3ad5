// Stand-in for React Native's ReactActivityDelegate: starts the activity's main component on the
// application's React host (built on first use) and passes the activity's lifecycle, results and
// back presses on to that host.
package com.facebook.react

import android.app.Activity
import android.content.Intent
import android.os.Bundle

open class ReactActivityDelegate(
    private val activity: Activity,
    val mainComponentName: String?,
) {

  protected open val reactHost: ReactHost
    get() = (activity.application as ReactApplication).reactHost

  /** Starts the main component, if the activity names one, and shows its root view. */
  open fun onCreate(savedInstanceState: Bundle?) {
    mainComponentName?.let { activity.setContentView(reactHost.startSurface(activity, it)) }
  }

  open fun onResume() = reactHost.onHostResume(activity)

  open fun onPause() = reactHost.onHostPause(activity)

  open fun onDestroy() = reactHost.onHostDestroy(activity)

  open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
      reactHost.onActivityResult(activity, requestCode, resultCode, data)

  /** True when the page side took the back press. */
  open fun onBackPressed(): Boolean = reactHost.onBackPressed()
}
