// Stand-in for Expo's permission status.
package expo.modules.interfaces.permissions

enum class PermissionsStatus {
  GRANTED,
  DENIED,
}
