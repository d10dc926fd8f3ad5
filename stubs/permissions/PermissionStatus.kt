// Stand-in for Expo's permission status.
package permissions

enum class PermissionStatus {
  GRANTED,
  DENIED,
}
