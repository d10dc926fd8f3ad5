// Stand-in for Expo's activity delegate wrapper: wraps the app's ReactActivityDelegate and passes
// every call on to it.
package expo.modules

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.facebook.react.ReactActivityDelegate

/**
 * Unlike Expo's wrapper, this one notifies no package activity lifecycle listeners; it only
 * forwards.
 */
class ReactActivityDelegateWrapper(
    activity: Activity,
    val isNewArchitectureEnabled: Boolean,
    private val delegate: ReactActivityDelegate,
) : ReactActivityDelegate(activity, delegate.mainComponentName) {

  override fun onCreate(savedInstanceState: Bundle?) = delegate.onCreate(savedInstanceState)

  override fun onResume() = delegate.onResume()

  override fun onPause() = delegate.onPause()

  override fun onDestroy() = delegate.onDestroy()

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) =
      delegate.onActivityResult(requestCode, resultCode, data)

  override fun onBackPressed(): Boolean = delegate.onBackPressed()
}
