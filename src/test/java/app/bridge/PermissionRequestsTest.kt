/*
 * Tests the tab's permission delegate by calling it directly, as the engine would, on the session
 * of a tab opened for each test. It covers three kinds of request: Android runtime permissions,
 * content permissions and camera or microphone requests. Answers are read from recording callbacks
 * or from the returned GeckoResult. Where a dialog appears, the test presses or cancels the latest
 * alert and then idles, so that the dialog's listener runs before the answer is checked.
 */
package app.bridge

import android.Manifest
import android.content.DialogInterface
import app.bridge.PageStage.answer
import app.bridge.PageStage.idle
import app.bridge.PageStage.isAnswered
import app.bridge.PageStage.latestAlert
import app.bridge.PageStage.openTab
import app.bridge.PageStage.press
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.GeckoSession
import org.mozilla.geckoview.GeckoSession.PermissionDelegate
import org.mozilla.geckoview.GeckoSession.PermissionDelegate.ContentPermission
import org.mozilla.geckoview.GeckoSession.PermissionDelegate.MediaSource
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

@RunWith(RobolectricTestRunner::class)
class PermissionRequestsTest {
  private lateinit var session: GeckoSession
  /**
   * A getter rather than a stored value, so it reads the delegate of whichever session setUp last
   * assigned.
   */
  private val delegate get() = session.permissionDelegate

  @Before
  fun setUp() {
    // openTab returns a triple, and only its third part, the session, is used here. The nanoTime
    // suffix gives each test its own tab name.
    session = openTab("permissions-${System.nanoTime()}").third
  }

  @Test
  fun androidPermissionsAreGrantedOnlyWhenAllAre() {
    val answers = mutableListOf<String>()
    val callback = object : PermissionDelegate.Callback {
      override fun grant() { answers += "grant" }
      override fun reject() { answers += "reject" }
    }
    val wanted = arrayOf(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO)
    // Shadow grants stay in force for the rest of the test. The first request therefore has CAMERA
    // alone, and the second has both permissions.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA)
    delegate.onAndroidPermissionsRequest(session, wanted, callback)
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
    delegate.onAndroidPermissionsRequest(session, wanted, callback)
    // With the grants traced above, the answers are reject, then grant, then reject again for the
    // empty array. An empty request is therefore not treated as fully granted.
    delegate.onAndroidPermissionsRequest(session, arrayOf(), callback)
    assertEquals(listOf("reject", "grant", "reject"), answers)
  }

  /**
   * Every request starts with VALUE_PROMPT. The !! makes the test fail at once if the delegate
   * returns no result.
   */
  private fun ask(kind: Int, uri: String = "http://127.0.0.1:8080/a", thirdParty: String? = null) =
    delegate.onContentPermissionRequest(session, ContentPermission(uri, thirdParty, false, kind, ContentPermission.VALUE_PROMPT))!!

  @Test
  fun contentPermissionsAreAllowedAskedOrDenied() {
    // Inaudible autoplay and persistent storage are allowed without a dialog.
    assertEquals(ContentPermission.VALUE_ALLOW, ask(PermissionDelegate.PERMISSION_AUTOPLAY_INAUDIBLE).answer())
    assertEquals(ContentPermission.VALUE_ALLOW, ask(PermissionDelegate.PERMISSION_PERSISTENT_STORAGE).answer())
    // Notifications, audible autoplay and tracking are denied outright, and the null check below
    // confirms that none of these five kinds opened a dialog.
    for (kind in listOf(PermissionDelegate.PERMISSION_DESKTOP_NOTIFICATION, PermissionDelegate.PERMISSION_AUTOPLAY_AUDIBLE, PermissionDelegate.PERMISSION_TRACKING)) {
      assertEquals(ContentPermission.VALUE_DENY, ask(kind).answer())
    }
    assertEquals(null, ShadowAlertDialog.getLatestAlertDialog())

    val location = ask(PermissionDelegate.PERMISSION_GEOLOCATION)
    assertEquals("Allow 127.0.0.1 to know your location?", shadowOf(latestAlert()).message)
    latestAlert().press(DialogInterface.BUTTON_POSITIVE)
    assertEquals(ContentPermission.VALUE_ALLOW, location.answer())

    val drm = ask(PermissionDelegate.PERMISSION_MEDIA_KEY_SYSTEM_ACCESS)
    assertEquals("Allow 127.0.0.1 to play protected content?", shadowOf(latestAlert()).message)
    latestAlert().press(DialogInterface.BUTTON_NEGATIVE)
    assertEquals(ContentPermission.VALUE_DENY, drm.answer())

    // Storage access names the third party's host first and the page's host second.
    val cookies = ask(PermissionDelegate.PERMISSION_STORAGE_ACCESS, thirdParty = "https://cdn.test")
    assertEquals("Allow cdn.test to use its cookies and site data while you are on 127.0.0.1?", shadowOf(latestAlert()).message)
    // The result stays unsettled until the dialog is answered.
    assertFalse(cookies.isAnswered())
    // idle lets the cancel listener run. A dismissed dialog answers VALUE_PROMPT, which is neither
    // allow nor deny.
    latestAlert().cancel(); idle()
    assertEquals(ContentPermission.VALUE_PROMPT, cookies.answer())
  }

  @Test
  fun cameraAndMicrophoneGrantTheFirstOfEachAndADismissedDialogRejects() {
    val answers = mutableListOf<Any?>()
    val callback = object : PermissionDelegate.MediaCallback {
      override fun grant(video: MediaSource?, audio: MediaSource?) { answers.add(listOf(video?.id, audio?.id)) }
      override fun reject() { answers += "reject" }
    }
    // Type 2 is not SOURCE_CAMERA. The grant skips this source and takes the first camera, c1,
    // together with the first microphone, m1.
    val screen = MediaSource("s", "Screen", 2)
    val cameras = arrayOf(screen, MediaSource("c1", "Back", MediaSource.SOURCE_CAMERA), MediaSource("c2", "Front", MediaSource.SOURCE_CAMERA))
    val mics = arrayOf(MediaSource("m1", "Mic", MediaSource.SOURCE_MICROPHONE), MediaSource("m2", "Headset", MediaSource.SOURCE_MICROPHONE))

    delegate.onMediaPermissionRequest(session, "https://127.0.0.1/call", cameras, mics, callback)
    assertEquals("Allow 127.0.0.1 to use your camera and microphone?", shadowOf(latestAlert()).message)
    latestAlert().press(DialogInterface.BUTTON_POSITIVE)
    assertEquals(listOf<Any?>(listOf("c1", "m1")), answers)

    // With no video sources, the prompt mentions only the microphone, and cancelling it records a
    // reject.
    delegate.onMediaPermissionRequest(session, "https://127.0.0.1/call", null, mics, callback)
    assertEquals("Allow 127.0.0.1 to use your microphone?", shadowOf(latestAlert()).message)
    latestAlert().cancel(); idle()

    // A request whose only video source is the screen and which has no microphones records a
    // reject although no dialog button is pressed.
    delegate.onMediaPermissionRequest(session, "https://127.0.0.1/call", arrayOf(screen), null, callback)
    assertEquals(listOf<Any?>(listOf("c1", "m1"), "reject", "reject"), answers)
  }
}
