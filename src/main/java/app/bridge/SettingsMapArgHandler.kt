/*
 * Reads a settings map from args[0], passes five optional content settings to
 * applyContentSettings, then returns Unit.
 */
package app.bridge

class SettingsMapArgHandler : (Array<Any?>) -> Any? {
  fun applySettingsMapArg(args: Array<Any?>): Any? {
    val s = args[0] as Map<String, Any?>
    // Each entry uses a safe cast, so a missing or wrongly typed value arrives as null. textSize
    // accepts any Number; for example, an Int 16 becomes 16.0f.
    GeckoRuntimeManager.instance.applyContentSettings(
      s["javaScriptEnabled"] as? Boolean,
      (s["textSize"] as? Number)?.toFloat(),
      s["colorScheme"] as? String,
      s["forceZoom"] as? Boolean,
      s["trackingProtection"] as? String,
    )
    return Unit
  }

  override fun invoke(args: Array<Any?>) = applySettingsMapArg(args)
}
