// Stand-in for React Native's PackageList, a file that autolinking generates in a real build: the
// packages of the app, here Expo's package with the app's Expo module.
package com.facebook.react

import android.app.Application

import app.bridge.GeckoEngineModule

import expo.modules.ExpoModulesPackage

class PackageList(application: Application) {
  val packages: List<ReactPackage> = listOf(ExpoModulesPackage(listOf(GeckoEngineModule::class.java)))
}
