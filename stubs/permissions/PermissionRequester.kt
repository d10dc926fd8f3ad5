// Stand-in for Expo's permission requester: answers each requested Android permission from the
// app's grant state.
package permissions

import android.content.Context
import android.content.pm.PackageManager

class PermissionRequester(private val context: Context) {
  fun request(listener: (Map<String, PermissionResponse>) -> Unit, vararg permissions: String) {
    listener(
        permissions.associateWith {
          PermissionResponse(
              if (context.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED) PermissionStatus.GRANTED
              else PermissionStatus.DENIED)
        })
  }
}
