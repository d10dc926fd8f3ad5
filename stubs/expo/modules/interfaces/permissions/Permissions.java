// Stand-in for Expo's permissions service: asks for Android permissions and answers each one.
package expo.modules.interfaces.permissions;

public interface Permissions {
  void askForPermissions(PermissionsResponseListener response, String... permissions);
}
