// Stand-in for Expo modules' ExpoView: the base of a module's native view, a LinearLayout that
// knows its app context. shouldUseAndroidLayout asks for Android's own layout of the children,
// which the host's root view (a plain Android layout) always gives here.
package expo.modules.kotlin.views

import android.content.Context
import android.widget.LinearLayout

import expo.modules.kotlin.AppContext

open class ExpoView(context: Context, val appContext: AppContext) : LinearLayout(context) {
  open val shouldUseAndroidLayout: Boolean = false
}
