// Stand-in for Expo's splash screen: registerOnActivity(activity) lays a full-window splash with the app's
// icon over the activity's content (the JavaScript side would take it away once the app has drawn).
package expo.modules.splashscreen

import android.app.Activity
import android.graphics.Color
import android.view.ViewGroup
import android.widget.ImageView

object SplashScreenManager {
  fun registerOnActivity(activity: Activity) {
    activity.runOnUiThread {
      val splash = ImageView(activity)
      splash.setImageResource(activity.applicationInfo.icon)
      splash.scaleType = ImageView.ScaleType.CENTER
      splash.setBackgroundColor(Color.WHITE)
      (activity.window.decorView as ViewGroup).addView(
          splash, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    }
  }
}
