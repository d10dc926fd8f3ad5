// Stand-in for Expo modules' ModuleDefinition DSL: a module's name, events, lifecycle hooks,
// asynchronous functions (0 to 5 parameters, a trailing Promise parameter meaning the body settles
// it) and view.
package expo.modules.kotlin.modules

import android.app.Activity
import android.view.View

import expo.modules.kotlin.events.OnActivityResultPayload

import expo.modules.kotlin.functions.AsyncFunctionComponent
import expo.modules.kotlin.views.ViewDefinitionBuilder
import expo.modules.kotlin.views.ViewDefinitionData

import kotlin.reflect.KClass

/**
 * Unlike Expo's builder, this one is not an extension of Module and gets no module, so a
 * definition without a Name fails in build instead of taking the module class's simple name.
 */
@Suppress("FunctionName")
inline fun ModuleDefinition(block: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
    ModuleDefinitionBuilder().apply(block).build()

class ModuleDefinitionData(
    val name: String,
    val events: List<String>,
    val functions: Map<String, AsyncFunctionComponent>,
    internal val onCreate: List<() -> Unit>,
    internal val onDestroy: List<() -> Unit>,
    internal val onActivityEntersBackground: List<() -> Unit>,
    internal val onActivityResult: List<(Activity, OnActivityResultPayload) -> Unit>,
    val view: ViewDefinitionData?,
)

/** Events and asynchronous functions, shared by module and view definitions. */
@Suppress("FunctionName", "UNCHECKED_CAST")
open class ObjectDefinitionBuilder {
  @PublishedApi
  internal val functions = LinkedHashMap<String, AsyncFunctionComponent>()

  internal val events = mutableListOf<String>()

  fun Events(vararg names: String) {
    events += names
  }

  @PublishedApi
  internal open fun add(function: AsyncFunctionComponent): AsyncFunctionComponent {
    functions[function.name] = function
    return function
  }

  inline fun AsyncFunction(name: String, crossinline body: () -> Any?): AsyncFunctionComponent =
      add(AsyncFunctionComponent(name, arrayOf()) { body() })

  // Arguments are only cast to the parameter types here, while Expo converts JavaScript values
  // first; a Double passed for an Int parameter, say, fails the cast and rejects as
  // ERR_UNEXPECTED.
  inline fun <reified P0> AsyncFunction(name: String, crossinline body: (P0) -> Any?): AsyncFunctionComponent =
      add(AsyncFunctionComponent(name, arrayOf(P0::class.java)) { a -> body(a[0] as P0) })

  inline fun <reified P0, reified P1> AsyncFunction(
      name: String,
      crossinline body: (P0, P1) -> Any?,
  ): AsyncFunctionComponent =
      add(AsyncFunctionComponent(name, arrayOf(P0::class.java, P1::class.java)) { a -> body(a[0] as P0, a[1] as P1) })

  inline fun <reified P0, reified P1, reified P2> AsyncFunction(
      name: String,
      crossinline body: (P0, P1, P2) -> Any?,
  ): AsyncFunctionComponent =
      add(AsyncFunctionComponent(name, arrayOf(P0::class.java, P1::class.java, P2::class.java)) { a ->
        body(a[0] as P0, a[1] as P1, a[2] as P2)
      })

  inline fun <reified P0, reified P1, reified P2, reified P3> AsyncFunction(
      name: String,
      crossinline body: (P0, P1, P2, P3) -> Any?,
  ): AsyncFunctionComponent =
      add(AsyncFunctionComponent(name, arrayOf(P0::class.java, P1::class.java, P2::class.java, P3::class.java)) { a ->
        body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3)
      })

  inline fun <reified P0, reified P1, reified P2, reified P3, reified P4> AsyncFunction(
      name: String,
      crossinline body: (P0, P1, P2, P3, P4) -> Any?,
  ): AsyncFunctionComponent =
      add(
          AsyncFunctionComponent(
              name, arrayOf(P0::class.java, P1::class.java, P2::class.java, P3::class.java, P4::class.java)) { a ->
            body(a[0] as P0, a[1] as P1, a[2] as P2, a[3] as P3, a[4] as P4)
          })
}

@Suppress("FunctionName")
class ModuleDefinitionBuilder : ObjectDefinitionBuilder() {
  private var name: String? = null
  private val onCreate = mutableListOf<() -> Unit>()
  private val onDestroy = mutableListOf<() -> Unit>()
  private val onActivityEntersBackground = mutableListOf<() -> Unit>()
  private val onActivityResult = mutableListOf<(Activity, OnActivityResultPayload) -> Unit>()
  private var view: ViewDefinitionData? = null

  fun Name(name: String) {
    this.name = name
  }

  fun OnCreate(body: () -> Unit) {
    onCreate += body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy += body
  }

  fun OnActivityEntersBackground(body: () -> Unit) {
    onActivityEntersBackground += body
  }

  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) {
    onActivityResult += body
  }

  fun <T : View> View(viewClass: KClass<T>, body: ViewDefinitionBuilder<T>.() -> Unit) {
    view = ViewDefinitionBuilder(viewClass).apply(body).build()
  }

  @PublishedApi
  internal fun build() = ModuleDefinitionData(
      requireNotNull(name) { "A module definition needs a Name" },
      events.toList(),
      functions.toMap(),
      onCreate.toList(),
      onDestroy.toList(),
      onActivityEntersBackground.toList(),
      onActivityResult.toList(),
      view,
  )
}
