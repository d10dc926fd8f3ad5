/*
 * Forwards each event name and payload map unchanged to sendEvent on the module that was given
 * when this was constructed.
 */
package app.bridge

class EventEmitter(private val module: GeckoEngineModule) : (String, Map<String, Any?>) -> Unit {
  fun emitEvent(name: String, payload: Map<String, Any?>) = module.sendEvent(name, payload)

  override fun invoke(name: String, payload: Map<String, Any?>) = emitEvent(name, payload)
}
