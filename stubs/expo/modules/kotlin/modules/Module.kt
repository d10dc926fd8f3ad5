// Stand-in for Expo modules' Module: a native module that gives its definition, reaches its app
// context and sends events to the JavaScript side.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext
    internal set

  /** Sends an event that the module declared in Events to the JavaScript side. */
  fun sendEvent(name: String, body: Map<String, Any?>) {
    appContext.host.emit(this, name, body)
  }

  abstract fun definition(): ModuleDefinitionData
}
