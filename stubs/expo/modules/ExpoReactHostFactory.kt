// Stand-in for Expo's React host factory: builds the React host that runs the Expo modules of the
// given packages.
package expo.modules

import android.content.Context

import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

object ExpoReactHostFactory {
  fun getDefaultReactHost(context: Context, packages: List<ReactPackage>): ReactHost = ExpoReactHost(context, packages)
}
