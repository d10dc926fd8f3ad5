// Stand-in for Expo's answer for one permission, whose status() a listener reads.
package permissions

class PermissionResponse(private val value: PermissionStatus) {
  fun status(): PermissionStatus = value
}
