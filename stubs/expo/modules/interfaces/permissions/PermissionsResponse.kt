// Stand-in for Expo's answer for one permission, whose status a listener reads.
package expo.modules.interfaces.permissions

data class PermissionsResponse(val status: PermissionsStatus)
