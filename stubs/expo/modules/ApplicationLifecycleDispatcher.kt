// Stand-in for Expo's application lifecycle dispatcher, which passes the application's onCreate
// and configuration changes on to the application lifecycle listeners of the app's Expo packages.
// The app's package list has no such listener, so there is nobody to pass them to.
package expo.modules

import android.app.Application
import android.content.res.Configuration

object ApplicationLifecycleDispatcher {
  fun onApplicationCreate(application: Application) {}

  fun onConfigurationChanged(application: Application, newConfig: Configuration) {}
}
