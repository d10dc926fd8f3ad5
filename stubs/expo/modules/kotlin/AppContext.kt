// Stand-in for Expo modules' AppContext: what a module reaches of the app (the React context, the
// current activity, the permissions service and the module registry).
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

import android.content.pm.PackageManager

import expo.modules.ExpoReactHost
import expo.modules.interfaces.permissions.Permissions
import expo.modules.interfaces.permissions.PermissionsResponse
import expo.modules.interfaces.permissions.PermissionsStatus

class AppContext internal constructor(context: Context, internal val host: ExpoReactHost) {
  val reactContext: Context? = context

  /** The activity the host last resumed, until it is destroyed. */
  val currentActivity: Activity?
    get() = host.currentActivity

  /** Answers each requested Android permission from the app's grant state. */
  val permissions: Permissions? = Permissions { listener, requested ->
    listener.onResult(
        requested.associateWith {
          PermissionsResponse(
              if (context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED) PermissionsStatus.GRANTED
              else PermissionsStatus.DENIED)
        })
  }

  val moduleRegistry = ModuleRegistry()
}
