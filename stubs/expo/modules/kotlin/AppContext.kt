// Stand-in for Expo modules' AppContext: what a module reaches of the app (the React context, the
// current activity, the permission requester and the module registry).
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

import A8.a_2

import permissions.PermissionRequester

import reactsupport.ExpoReactHost

class AppContext internal constructor(context: Context, internal val host: ExpoReactHost) {
  val reactContext: Context? = context

  /** The activity the host last resumed, until it is destroyed. */
  val currentActivity: Activity?
    get() = host.currentActivity

  val permissions: PermissionRequester? = PermissionRequester(context)

  val moduleRegistry = a_2()
}
