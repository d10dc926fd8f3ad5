/*
 * Reads a settings map from args[0], applies five optional content settings through the runtime
 * manager, then resolves the promise with null.
 */
package app.bridge

import expo.modules.kotlin.Promise

class SettingsMapHandler : (Array<Any?>, Promise) -> Unit {
  fun applySettingsMap(args: Array<Any?>, promise: Promise) {
    // Only args[0] is read as the settings map.
    val s = args[0] as Map<String, Any?>
    // Missing or wrongly typed entries arrive as null. textSize 14 (Int) becomes 14.0f, and 14.5
    // (Double) becomes 14.5f.
    GeckoRuntimeManager.instance.applyContentSettings(
      s["javaScriptEnabled"] as? Boolean,
      (s["textSize"] as? Number)?.toFloat(),
      s["colorScheme"] as? String,
      s["forceZoom"] as? Boolean,
      s["trackingProtection"] as? String,
    )
    // This is reached only after applyContentSettings returns without throwing.
    promise.resolve(null)
  }

  override fun invoke(args: Array<Any?>, promise: Promise) = applySettingsMap(args, promise)
}
