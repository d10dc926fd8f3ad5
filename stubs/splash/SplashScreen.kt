// Stand-in for the splash screen library: show(activity) puts a full-screen splash with the app's
// icon over the activity (the JavaScript side would hide it once the app has drawn).
package splash

import android.app.Activity
import android.app.Dialog
import android.widget.ImageView

object SplashScreen {
  fun show(activity: Activity) {
    activity.runOnUiThread {
      val dialog = Dialog(activity, android.R.style.Theme_DeviceDefault_NoActionBar_Fullscreen)
      dialog.setContentView(ImageView(activity).apply { setImageResource(activity.applicationInfo.icon) })
      dialog.setCancelable(false)
      if (!activity.isFinishing) {
        dialog.show()
      }
    }
  }
}
