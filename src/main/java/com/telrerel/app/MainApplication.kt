/*
 * Sets up the application process. The React host is built lazily from the autolinked package list
 * on first access. onCreate sets the release level, calls H_2.a, then forwards creation to Expo's
 * lifecycle dispatcher, which also receives later configuration changes.
 */
package com.telrerel.app

import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

import android.app.Application
import android.content.res.Configuration

import com.facebook.react.H_2
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost

import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

import com.facebook.react.common.ReleaseLevel

import java.util.Locale

class MainApplication : Application(), ReactApplication {

  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
        applicationContext,
        PackageList(this).packages,
    )
  }

  override fun onCreate() {
    super.onCreate()
    DefaultNewArchitectureEntryPoint.releaseLevel =
        try {
          // "stable" uppercased with the root locale becomes "STABLE" for valueOf. An unknown name
          // throws IllegalArgumentException, which falls back to STABLE.
          ReleaseLevel.valueOf("stable".uppercase(Locale.ROOT))
        } catch (e: IllegalArgumentException) {
          ReleaseLevel.STABLE
        }
    H_2.a(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
