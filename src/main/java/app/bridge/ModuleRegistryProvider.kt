/*
 * Returns the module registry from the module's app context on every call.
 */
package app.bridge

import expo.modules.kotlin.ModuleRegistry

class ModuleRegistryProvider(private val module: GeckoEngineModule) : () -> ModuleRegistry {
  override fun invoke(): ModuleRegistry = module.appContext.moduleRegistry
}
