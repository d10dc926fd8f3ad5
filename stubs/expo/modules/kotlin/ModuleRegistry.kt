// Stand-in for Expo modules' module registry: the modules of one app context by name,
// each with the definition it gave.
package expo.modules.kotlin

import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData

class ModuleRegistry {
  internal class Holder(val module: Module, val definition: ModuleDefinitionData)

  private val holders = LinkedHashMap<String, Holder>()

  internal fun register(module: Module) {
    val definition = module.definition()
    holders[definition.name] = Holder(module, definition)
  }

  internal fun holder(name: String): Holder? = holders[name]

  internal fun holderOf(module: Module): Holder? = holders.values.firstOrNull { it.module === module }

  internal fun all(): List<Holder> = holders.values.toList()

  internal fun clear() = holders.clear()

  fun getModule(name: String): Module? = holders[name]?.module
}
