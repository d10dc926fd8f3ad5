// Stand-in for Expo modules' EventDispatcher: a view property whose value sends the event named
// after the property, with the given map, from the view to the JavaScript side.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView

import kotlin.reflect.KProperty

class EventDispatcher {
  operator fun getValue(thisRef: ExpoView, property: KProperty<*>): (Map<String, Any?>) -> Unit =
      { payload -> thisRef.appContext.host.emit(thisRef, property.name, payload) }
}
