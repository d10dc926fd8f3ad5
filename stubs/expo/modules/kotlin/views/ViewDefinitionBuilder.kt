// Stand-in for Expo modules' view definition DSL: the view class, its events, props (each set by
// name from the JavaScript side), view functions (called with the view first; they run on the main
// queue unless told otherwise) and the hooks after props were updated and when the view is
// destroyed.
package expo.modules.kotlin.views

import android.view.View

import expo.modules.kotlin.functions.AsyncFunctionComponent
import expo.modules.kotlin.functions.Queue
import expo.modules.kotlin.modules.ObjectDefinitionBuilder

import kotlin.reflect.KClass

class ViewDefinitionData(
    val viewClass: KClass<out View>,
    val events: List<String>,
    val functions: Map<String, AsyncFunctionComponent>,
    internal val props: Map<String, (View, Any?) -> Unit>,
    internal val onViewDidUpdateProps: List<(View) -> Unit>,
    internal val onViewDestroys: List<(View) -> Unit>,
)

@Suppress("FunctionName", "UNCHECKED_CAST")
class ViewDefinitionBuilder<T : View>(private val viewClass: KClass<T>) : ObjectDefinitionBuilder() {
  @PublishedApi
  internal val props = LinkedHashMap<String, (View, Any?) -> Unit>()
  private val onViewDidUpdateProps = mutableListOf<(View) -> Unit>()
  private val onViewDestroys = mutableListOf<(View) -> Unit>()

  @PublishedApi
  override fun add(function: AsyncFunctionComponent): AsyncFunctionComponent =
      super.add(function.runOnQueue(Queue.MAIN))

  inline fun <reified P> Prop(name: String, crossinline body: (view: T, prop: P) -> Unit) {
    props[name] = { view, value -> body(view as T, value as P) }
  }

  fun OnViewDidUpdateProps(body: (view: T) -> Unit) {
    onViewDidUpdateProps += { view -> body(view as T) }
  }

  fun OnViewDestroys(body: (view: T) -> Unit) {
    onViewDestroys += { view -> body(view as T) }
  }

  internal fun build() = ViewDefinitionData(
      viewClass,
      events.toList(),
      functions.toMap(),
      props.toMap(),
      onViewDidUpdateProps.toList(),
      onViewDestroys.toList(),
  )
}
