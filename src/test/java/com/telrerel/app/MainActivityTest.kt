/*
 * Robolectric tests that start the app with launchApp, then check how MainActivity sets up React
 * Native and GeckoView and handles back presses. Each test launches its own activity. The first
 * checks the release level and the surface name. It then checks that the runtime manager's
 * permission delegate grants a held Android permission and asks with a dialog for camera use, and
 * that its message handler's calls reach JavaScript as GeckoEngine module events. The other two
 * tests compare back handling at API 30 with the SDK level the runner sets.
 */
package com.telrerel.app

import android.Manifest
import android.os.Build

import app.bridge.GeckoEngineModule
import app.bridge.GeckoRuntimeManager

import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

import host.JsEvent
import host.launchApp
import host.reactHost
import host.recordEvents

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoSession.PermissionDelegate
import org.mozilla.geckoview.GeckoSessionSettings
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.util.ReflectionHelpers

import com.facebook.react.common.ReleaseLevel

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {

  @Test
  fun startCreatesTheModuleAndWiresTheRuntimeManagerToIt() {
    val activity = launchApp().get()
    val host = activity.reactHost
    assertEquals(ReleaseLevel.STABLE, DefaultNewArchitectureEntryPoint.releaseLevel)
    assertEquals("main", host.surfaceName)
    val module = host.module("GeckoEngine") as GeckoEngineModule

    // The manager's delegates reach the app's grant state and the resumed activity.
    val delegate = GeckoRuntimeManager.getPermissionDelegate()
    val session = GeckoSession(GeckoSessionSettings.Builder().build())
    // The application holds CAMERA before the request, so the delegate is expected to call
    // grant(); the flag stays false if it does not.
    shadowOf(activity.application).grantPermissions(Manifest.permission.CAMERA)
    var granted = false
    delegate.onAndroidPermissionsRequest(session, arrayOf(Manifest.permission.CAMERA),
        object : PermissionDelegate.Callback { override fun grant() { granted = true } })
    assertTrue(granted)
    val camera = PermissionDelegate.MediaSource("0", "Camera", PermissionDelegate.MediaSource.SOURCE_CAMERA)
    delegate.onMediaPermissionRequest(session, "http://127.0.0.1/", arrayOf(camera), null,
        object : PermissionDelegate.MediaCallback {})
    val dialog = ShadowAlertDialog.getLatestAlertDialog()
    assertTrue(dialog.isShowing)
    assertEquals("Allow 127.0.0.1 to use your camera?", shadowOf(dialog).message)

    // The manager's messages reach the JavaScript side as the module's events.
    val events = host.recordEvents()
    GeckoRuntimeManager.getMessageHandler()("onUpdateProgress", mapOf("received" to 1.0, "total" to 4.0))
    // JsEvent is a data class, so the lists are equal only if the sender is that same module
    // instance and the name and body map, Double values included, match.
    assertEquals(listOf(JsEvent(module, "onUpdateProgress", mapOf("received" to 1.0, "total" to 4.0))), events)
  }

  @Test
  fun backAtTheTaskRootMovesTheTaskBackOnApi30AndBelow() {
    val activity = launchApp().get()
    val sdk = Build.VERSION.SDK_INT
    // SDK_INT is a static final field, so reflection sets it to R (API 30), and the finally block
    // puts the old value back even if onBackPressed throws.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.R)
    try {
      activity.onBackPressed()
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
    assertTrue(shadowOf(activity).isTaskMovedToBack)
    assertFalse(activity.isFinishing)
  }

  @Test
  fun backAtTheTaskRootFinishesAboveApi30() {
    // SDK_INT is left as the runner sets it, so this test holds only when that level is above 30.
    val activity = launchApp().get()
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
    assertFalse(shadowOf(activity).isTaskMovedToBack)
  }
}
