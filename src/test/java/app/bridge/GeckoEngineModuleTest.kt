/*
 * Exercises the GeckoEngine module's non-download functions on a launched MainActivity under
 * Robolectric. They cover app integrity and developer settings, tab closing, browsing and site
 * data, site permissions, runtime settings, home-screen shortcuts, the popup setting and the
 * module's lifecycle hooks. Most calls go through the React host and await their promises. Some
 * tests also invoke action classes directly with an argument array to check the order in which
 * they read their arguments. GeckoRuntimeManager keeps one runtime in static state across tests,
 * so tests that change content settings restore them in finally, and storage tests clear stored
 * data first. Popup questions travel over the extension's site port as JSON messages that are
 * paired by id.
 */
package app.bridge

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ApplicationInfo
import android.content.pm.ResolveInfo
import android.content.pm.ShortcutManager
import android.content.pm.Signature
import android.content.pm.SigningInfo
import android.net.Uri
import android.os.Looper
import android.provider.Settings
import app.telrerel.gecko.GeckoEngineView
import com.telrerel.app.MainActivity
import expo.modules.kotlin.Promise
import expo.modules.kotlin.PromiseImpl
import host.await
import host.launchApp
import host.reactHost
import host.recordEvents
import java.util.UUID
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.mozilla.geckoview.ContentBlocking
import org.mozilla.geckoview.GeckoRuntimeSettings
import org.mozilla.geckoview.GeckoSession.PermissionDelegate.ContentPermission
import org.mozilla.geckoview.GeckoSession.PermissionDelegate.PERMISSION_GEOLOCATION
import org.mozilla.geckoview.GeckoSession.SessionState
import org.mozilla.geckoview.WebExtension
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class GeckoEngineModuleTest {
  private lateinit var controller: ActivityController<MainActivity>
  private val activity get() = controller.get()
  private val host get() = activity.reactHost
  /**
   * The runtime is created on first use and then shared, so every storage helper works on the same
   * runtime's storage.
   */
  private val storage get() = GeckoRuntimeManager.getOrCreateRuntime(activity).storageController

  @Before
  fun setUp() {
    controller = launchApp()
  }

  private fun call(fn: String, vararg args: Any?) = host.call("GeckoEngine", fn, *args).await()

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  /**
   * Each view takes its tab from the tabId prop; the props are applied right after the view is
   * created.
   */
  private fun openTab(vararg props: Pair<String, Any?>): GeckoEngineView =
      (host.createView("GeckoEngine") as GeckoEngineView).also { host.setProps(it, mapOf(*props)) }

  /**
   * A random suffix keeps sessions from different tests apart, since the runtime manager outlives
   * a single test.
   */
  private fun tabId(kind: String) = "$kind-${UUID.randomUUID()}"

  // ---- integrity, developer settings

  private fun sign(vararg certs: String) {
    val info = SigningInfo()
    // Replaces the package's signing info, so integrity sees exactly these signatures in this
    // order.
    shadowOf(info).setSignatures(certs.map { Signature(it.toByteArray()) }.toTypedArray())
    shadowOf(activity.packageManager).getInternalMutablePackageInfo(activity.packageName).signingInfo = info
  }

  @Test
  fun integrityReportsPackageDebuggableSignerAndInstaller() {
    sign("abc")
    shadowOf(activity.packageManager).setInstallSourceInfo(activity.packageName, "com.android.vending", "com.android.vending")
    // Sets the debuggable flag on the live application info, which the integrity result is
    // expected to reflect.
    activity.application.applicationInfo.flags = activity.application.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
    // Each signer is reported as one 64-character lowercase hex string.
    assertEquals(
        mapOf(
            "packageName" to "com.telrerel.app",
            "debuggable" to true,
            "signers" to listOf("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad"),
            "installer" to "com.android.vending",
        ),
        call("integrity"))
  }

  @Test
  fun integrityListsEveryCurrentSignerOfAMultiSignerPackage() {
    sign("abc", "")
    // Both signers must appear, in the order they were set.
    assertEquals(
        listOf(
            "ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad",
            "e3b021cf675f0899c37facfd21ee4521f41936ef885fcc8988be15649731e707"),
        (call("integrity") as Map<*, *>)["signers"])
  }

  @Test
  fun developerSettingsReadsTheGlobalFlagsAndThisAppAsDebugApp() {
    val resolver = activity.contentResolver
    // The global values map to booleans, 1 as true and 0 as false, and debug_app counts only when
    // it names this package.
    Settings.Global.putInt(resolver, "development_settings_enabled", 1)
    Settings.Global.putInt(resolver, "adb_enabled", 0)
    Settings.Global.putString(resolver, "debug_app", activity.packageName)
    assertEquals(
        mapOf("developerOptions" to true, "usbDebugging" to false, "debugApp" to true),
        call("developerSettings"))
    Settings.Global.putString(resolver, "debug_app", "com.example.other")
    // When another package is the debug app, debugApp is false.
    assertEquals(false, (call("developerSettings") as Map<*, *>)["debugApp"])
  }

  @Test
  fun openDeveloperSettingsStartsTheDeveloperOptions() {
    assertEquals(true, call("openDeveloperSettings"))
    assertEquals(Settings.ACTION_APPLICATION_DEVELOPMENT_SETTINGS, shadowOf(activity).nextStartedActivity.action)
  }

  @Test
  fun openDeveloperSettingsFallsBackToGeneralSettingsAndAnswersFalseWhenNoneStarts() {
    // With activity checking on, an intent that no activity resolves cannot start, so the
    // developer options screen and general settings both fail and the call answers false.
    shadowOf(activity.application).checkActivities(true)
    assertEquals(false, call("openDeveloperSettings"))
    val settings = ResolveInfo().apply {
      activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "com.android.settings.Settings" }
    }
    // Once general settings resolves, the fallback starts it.
    shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Settings.ACTION_SETTINGS), settings)
    assertEquals(true, call("openDeveloperSettings"))
    assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).nextStartedActivity.action)
    // Only one activity was started; the failed developer-options attempt left no record.
    assertNull(shadowOf(activity).nextStartedActivity)
  }

  // ---- tabs and stored data

  @Test
  fun closeTabClosesTheSessionOfAViewsTab() {
    val id = tabId("close")
    openTab("tabId" to id)
    // For an id the view already opened, this is expected to return that view's tab, so its
    // session can be checked after closeTab.
    val tab = GeckoRuntimeManager.getOrCreateSession(id, privateSession = false)
    assertTrue(tab.getSession().isOpen)
    assertNull(call("closeTab", id))
    assertFalse(tab.getSession().isOpen)
  }

  @Test
  fun thePromiseTakingTabActionsReadTheirArgumentAndResolve() {
    val id = tabId("promise")
    openTab("tabId" to id)
    val session = GeckoRuntimeManager.getOrCreateSession(id, privateSession = false).getSession()
    // Invokes an action with a one-element argument array and awaits its promise.
    fun run(action: (Array<Any?>, Promise) -> Unit, arg: Any?) = PromiseImpl().also { action(arrayOf(arg), it) }.await()
    assertNull(run(CloseTabAction(), id))
    assertFalse(session.isOpen)
    // An unknown download id still resolves, with null.
    assertNull(run(CancelDownloadAction(), "no-such-download"))
    val settings = GeckoRuntimeManager.getOrCreateRuntime(activity).settings
    try {
      assertNull(run(SettingsMapHandler(), mapOf("javaScriptEnabled" to false)))
      assertFalse(settings.javaScriptEnabled)
    } finally {
      // Puts the shared runtime back to the settings the other tests start from.
      GeckoRuntimeManager.applyContentSettings(true, 1f, "system", false, "default")
    }
  }

  private fun grant(uri: String, kind: Int = PERMISSION_GEOLOCATION, private: Boolean = false) =
      storage.setPermission(ContentPermission(uri, null, private, kind, ContentPermission.VALUE_ALLOW), ContentPermission.VALUE_ALLOW)

  private fun storedSites(): Set<String> {
    var sites = emptySet<String>()
    // Returns only what the callback stored by the time accept returns, so the permission list is
    // expected to arrive synchronously here.
    storage.getAllPermissions().accept { list -> sites = list!!.map { it.uri }.toSet() }
    return sites
  }

  /**
   * Clearing first keeps permissions left by earlier tests out of storedSites.
   */
  private fun freshStorage() = storage.clearData(512L)

  @Test
  fun clearBrowsingDataDropsWhatTheChosenCategoriesCover() {
    freshStorage()
    grant("https://a.example.org")
    grant("https://b.example.org")
    // Choosing cookies and permissions together removes both geolocation grants.
    assertNull(call("clearBrowsingData", mapOf("cookies" to true, "permissions" to true)))
    assertEquals(emptySet<String>(), storedSites())
  }

  @Test
  fun clearBrowsingDataTakesOnlyExplicitTrueAndWithNothingChosenLeavesTheRuntimeAlone() {
    freshStorage()
    grant("https://kept.example.org")
    // Only categories set to true are cleared; permissions is false, so the grant survives.
    assertNull(call("clearBrowsingData", mapOf("cookies" to true, "cache" to true, "siteData" to true, "permissions" to false)))
    assertEquals(setOf("https://kept.example.org"), storedSites())

    // Nulls the static runtime to check that a call with nothing chosen resolves without creating
    // one; finally puts the runtime back for later tests.
    val runtime = ReflectionHelpers.getStaticField<Any>(GeckoRuntimeManager::class.java, "runtime")
    ReflectionHelpers.setStaticField(GeckoRuntimeManager::class.java, "runtime", null)
    try {
      assertNull(call("clearBrowsingData", mapOf("cookies" to false)))
      assertNull(ReflectionHelpers.getStaticField<Any>(GeckoRuntimeManager::class.java, "runtime"))
    } finally {
      ReflectionHelpers.setStaticField(GeckoRuntimeManager::class.java, "runtime", runtime)
    }
  }

  @Test
  fun clearSiteDataDropsTheHostAndEveryHostOfItsBaseDomain() {
    freshStorage()
    listOf("https://a.b.example.co.uk", "https://www.example.co.uk", "https://example.co.uk", "https://other.co.uk",
        "https://news.example.com", "https://example.org").forEach { grant(it) }
    // The expectations treat co.uk as a public suffix: the base domain of a.b.example.co.uk is
    // example.co.uk, so that host, www and the bare domain go, while other.co.uk stays.
    assertNull(call("clearSiteData", "a.b.example.co.uk"))
    assertEquals(setOf("https://other.co.uk", "https://news.example.com", "https://example.org"), storedSites())
    // Upper case and the trailing dot are normalised, giving the base domain example.com, which
    // removes news.example.com.
    assertNull(call("clearSiteData", "Shop.Example.com."))
    assertEquals(setOf("https://other.co.uk", "https://example.org"), storedSites())
  }

  @Test
  fun sitePermissionTokensRoundTripAndPrivateEntriesStayOut() {
    freshStorage()
    grant("https://maps.example.org")
    grant("https://maps.example.org", private = true)
    grant("https://drm.example.org", kind = 42)
    // Of the three grants only one comes back: the private one and the one with kind 42 are both
    // absent.
    val entry = (call("sitePermissions") as List<*>).single() as Map<*, *>
    // Geolocation is reported as the kind "location"; the token names the entry for later changes.
    assertEquals(listOf("https://maps.example.org", "location", "allow"), listOf(entry["site"], entry["kind"], entry["value"]))

    assertEquals(true, call("setSitePermission", entry["token"], "deny"))
    assertEquals("deny", ((call("sitePermissions") as List<*>).single() as Map<*, *>)["value"])
    // Setting "ask" removes the entry, so the list becomes empty.
    assertEquals(true, call("setSitePermission", entry["token"], "ask"))
    assertEquals(emptyList<Any>(), call("sitePermissions"))
    // A token that cannot be read answers false.
    assertEquals(false, call("setSitePermission", "not a token", "allow"))
  }

  // ---- settings and shortcuts

  @Test
  fun applySettingsReachesTheRuntimeWithTextSizeClamped() {
    val settings = GeckoRuntimeManager.getOrCreateRuntime(activity).settings
    try {
      call("applySettings", mapOf("javaScriptEnabled" to false, "textSize" to 3.0, "colorScheme" to "dark",
          "forceZoom" to true, "trackingProtection" to "strict"))
      assertFalse(settings.javaScriptEnabled)
      assertFalse(settings.automaticFontSizeAdjustment)
      assertEquals(2.0f, settings.fontSizeFactor)
      assertEquals(GeckoRuntimeSettings.COLOR_SCHEME_DARK, settings.preferredColorScheme)
      assertTrue(settings.forceUserScalableEnabled)
      assertEquals(ContentBlocking.EtpLevel.STRICT, settings.contentBlocking.enhancedTrackingProtectionLevel)

      // Absent keys stay, unknown values fall back, a size of 1 goes back to the system's scale.
      call("applySettings", mapOf("textSize" to 0.1, "colorScheme" to "sepia", "trackingProtection" to "off"))
      // 0.1 rises to 0.25, so together with the 2.0 above the factor stays within 0.25..2.0.
      assertEquals(0.25f, settings.fontSizeFactor)
      assertEquals(GeckoRuntimeSettings.COLOR_SCHEME_SYSTEM, settings.preferredColorScheme)
      // "off" maps to EtpLevel.NONE, just as "strict" mapped to STRICT.
      assertEquals(ContentBlocking.EtpLevel.NONE, settings.contentBlocking.enhancedTrackingProtectionLevel)
      assertFalse(settings.javaScriptEnabled)
      call("applySettings", mapOf("textSize" to 1))
      assertTrue(settings.automaticFontSizeAdjustment)
    } finally {
      GeckoRuntimeManager.applyContentSettings(true, 1f, "system", false, "default")
    }
  }

  /**
   * Read back from ShortcutManager on each access, so the count reflects every call made so far.
   */
  private val pinned get() = activity.getSystemService(ShortcutManager::class.java).pinnedShortcuts

  @Test
  fun pinShortcutPinsAnHttpPageUnderItsTitle() {
    val url = "https://example.org/a?b=1"
    assertEquals(true, call("pinShortcut", url, "Example page"))
    val shortcut = pinned.single()
    assertEquals("Example page", shortcut.shortLabel)
    assertEquals(Uri.parse("telrerel://open?url=" + Uri.encode(url)), shortcut.intent!!.data)
  }

  @Test
  fun pinShortcutFallsBackToTheHostAndRefusesOtherSchemes() {
    // A blank title falls back to the URL's host.
    assertEquals(true, call("pinShortcut", "http://news.example.net/today", "  "))
    assertEquals("news.example.net", pinned.single().shortLabel)
    // A file URL is refused and pins nothing, so there is still one shortcut.
    assertEquals(false, call("pinShortcut", "file:///sdcard/page.html", "Saved page"))
    assertEquals(1, pinned.size)
  }

  // ---- popup setting through the extension's "telrerel_site" port

  private fun sitePort(): WebExtension.Port {
    // Creates the runtime, and with it the extension, before waiting for it; the callback is
    // expected to run at once, otherwise ext stays null.
    GeckoRuntimeManager.getOrCreateRuntime(activity)
    var ext: WebExtension? = null
    GeckoRuntimeManager.whenExtensionReady { ext = it }
    return ext!!.connect("telrerel_site", true)
  }

  /**
   * Finds the one message posted for that origin; single throws if none or several match.
   */
  private fun WebExtension.Port.request(origin: String) = getPostedMessages().single { it.getString("origin") == origin }

  /**
   * The reply carries the question's id so the module can pair it with the pending promise.
   */
  private fun WebExtension.Port.answer(request: JSONObject, reply: JSONObject) =
      postFromExtension(reply.put("id", request.getString("id")))

  @Test
  fun popupSettingIsAskedAndSetThroughTheSitePort() {
    val port = sitePort()
    try {
      // The origin is normalised: the host is lower-cased, the path dropped and the non-default
      // port 8443 kept.
      val asked = host.call("GeckoEngine", "popupsAllowed", "https://Shop.Example.org:8443/cart", false)
      idle()
      val question = port.request("https://shop.example.org:8443")
      assertEquals("popupsAllowed", question.getString("type"))
      port.answer(question, JSONObject().put("allowed", true))
      // The promise resolves with the allowed flag from the reply.
      assertEquals(true, asked.await())

      // The arguments are the URL, private mode and the allow value; private mode appends
      // ^privateBrowsingId=1 to the origin, and the default port 80 is dropped.
      val set = host.call("GeckoEngine", "setPopupsAllowed", "http://shop.example.org:80/", true, false)
      idle()
      val change = port.request("http://shop.example.org^privateBrowsingId=1")
      assertEquals(listOf("setPopups", false), listOf(change.getString("type"), change.getBoolean("allow")))
      port.answer(change, JSONObject().put("allowed", false))
      // The call resolves true once the port answers without an error, whatever the reply's
      // allowed field says.
      assertEquals(true, set.await())

      // The module's compiled setter takes its arguments in the same order.
      val launched = PromiseImpl().also { SetPopupsAllowedAction()(arrayOf("http://toys.example.org/", true, false), it) }
      idle()
      val again = port.request("http://toys.example.org^privateBrowsingId=1")
      assertFalse(again.getBoolean("allow"))
      port.answer(again, JSONObject().put("allowed", false))
      assertEquals(true, launched.await())
    } finally {
      port.disconnectFromExtension()
    }
  }

  @Test
  fun popupRequestsWaitForThePortAndAnswerFalseWhenItFails() {
    sitePort().disconnectFromExtension()
    // With no port connected, the request waits instead of failing.
    val held = host.call("GeckoEngine", "popupsAllowed", "https://held.example.org/", false)
    idle()
    assertFalse(held.isSettled)
    val port = sitePort()
    // The waiting request is posted once a new port connects; a reply with an error resolves it to
    // false.
    port.answer(port.request("https://held.example.org"), JSONObject().put("error", true))
    assertEquals(false, held.await())

    val cut = host.call("GeckoEngine", "setPopupsAllowed", "https://cut.example.org/", false, true)
    idle()
    port.request("https://cut.example.org")
    // Disconnecting while a question is unanswered resolves it to false.
    port.disconnectFromExtension()
    assertEquals(false, cut.await())

    val other = sitePort()
    // An ftp URL answers false without posting anything.
    assertEquals(false, call("popupsAllowed", "ftp://files.example.org/", false))
    assertEquals(emptyList<JSONObject>(), other.getPostedMessages())
    other.disconnectFromExtension()
  }

  // ---- module lifecycle

  @Test
  fun goingToBackgroundFlushesEveryTabsSessionState() {
    val first = openTab("tabId" to tabId("bg"))
    val second = openTab("tabId" to tabId("bg"))
    openTab("tabId" to tabId("bg-private"), "privateMode" to true)
    // Recording starts after the tabs open, so only events caused by the pause are seen.
    val events = host.recordEvents()
    controller.pause()
    idle()
    val states = events.filter { it.name == "onSessionState" }
    // Only the two normal tabs report state; the private tab's state is not sent.
    assertEquals(setOf(first, second), states.map { it.sender }.toSet())
    // Each sent state must parse back as a GeckoView SessionState.
    states.forEach { assertTrue(SessionState.fromString(it.body["state"] as String) != null) }
  }

  @Test
  fun destroyResetsTheMessageHandlerAndClosesEveryTab() {
    val shown = tabId("destroy")
    val released = tabId("destroy")
    openTab("tabId" to shown)
    // Destroying a view releases it, but its tab stays open until the module itself is destroyed.
    host.destroyView(openTab("tabId" to released))
    val tabs = listOf(shown, released).map { GeckoRuntimeManager.getOrCreateSession(it, privateSession = false) }
    assertTrue(tabs.all { it.getSession().isOpen })
    controller.pause().stop().destroy()
    idle()
    // Destroying the activity closes the tabs of shown and released views alike.
    assertTrue(tabs.none { it.getSession().isOpen })
    // assertSame checks by identity that the handler is the UnusedArgsCallback object itself.
    assertSame(UnusedArgsCallback, GeckoRuntimeManager.getMessageHandler())
  }
}
