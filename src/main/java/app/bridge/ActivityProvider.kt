/*
 * Returns the module's current activity on each call. The result may be null.
 */
package app.bridge

import android.app.Activity

class ActivityProvider(private val module: GeckoEngineModule) : () -> Activity? {
  override fun invoke(): Activity? = module.appContext.currentActivity
}
