package app.bridge

/**
 * Receives a tab's events by name, with their payload; the view that shows the tab implements it.
 */
interface TabListener {
  fun onTabEvent(name: String, payload: Map<String, Any?>)
}
