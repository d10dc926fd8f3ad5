package app.bridge

import expo.modules.kotlin.Promise

class SettingsMapHandler : (Array<Any?>, Promise) -> Unit {
  fun applySettingsMap(args: Array<Any?>, promise: Promise) {
    // The promise itself is read as the settings map.
    val s = promise as Map<String, Any?>
    // Each as? cast yields null for a missing or mistyped key; textSize takes any Number, so 2
    // becomes 2.0f.
    GeckoRuntimeManager.instance.applyContentSettings(
      s["javaScriptEnabled"] as? Boolean,
      (s["textSize"] as? Number)?.toFloat(),
      s["colorScheme"] as? String,
      s["forceZoom"] as? Boolean,
      s["trackingProtection"] as? String,
    )
  }

  override fun invoke(args: Array<Any?>, promise: Promise) = applySettingsMap(args, promise)
}
