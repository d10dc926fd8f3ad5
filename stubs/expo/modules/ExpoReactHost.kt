// Stand-in for the React host that Expo's factory builds: React Native's host with the Expo modules
// of the app's packages. Starting the first surface creates each module (its app context's React
// context is the application, its current activity the resumed activity), takes its definition and
// runs its OnCreate. The hosting activity's pause runs OnActivityEntersBackground, its results run
// OnActivityResult, and its destruction destroys the host's modules and views (OnViewDestroys,
// OnDestroy); a later surface creates them again.
//
// It also carries the part of the JavaScript side's bridge that calls into the modules: functions
// called by name with their arguments (run on their queue; the returned PromiseImpl settles as the
// JavaScript promise would), views created from a module's View definition and added to the root
// view, props set by name, view functions called by name, views destroyed, and the events of
// modules and views passed to [eventListener].
package expo.modules

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.PromiseImpl
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.exception.CodedException
import expo.modules.kotlin.functions.AsyncFunctionComponent
import expo.modules.kotlin.functions.Queue
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.views.ViewDefinitionData

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

class ExpoReactHost internal constructor(
    private val context: Context,
    private val packages: List<ReactPackage>,
) : ReactHost {

  private val mainHandler = Handler(Looper.getMainLooper())
  private val background = Executors.newSingleThreadExecutor { task ->
    Thread(task, "expo-modules").apply { isDaemon = true }
  }
  @Volatile
  private var appContext: AppContext? = null
  private var rootView: FrameLayout? = null
  private val views = ConcurrentHashMap<View, ViewDefinitionData>()

  @Volatile
  internal var currentActivity: Activity? = null
    private set

  /** The component that the running surface shows, null while none runs. */
  var surfaceName: String? = null
    private set

  /** Receives every event that a module or view sends: the sender, the event name and its body. */
  @Volatile
  var eventListener: ((sender: Any, name: String, body: Map<String, Any?>) -> Unit)? = null

  /** The page side's back handler; true when it took the back press. */
  var backHandler: (() -> Boolean)? = null

  override fun startSurface(activity: Activity, componentName: String): View {
    if (appContext == null) createModules()
    surfaceName = componentName
    return FrameLayout(activity).also { rootView = it }
  }

  private fun createModules() {
    val ctx = AppContext(context, this)
    appContext = ctx
    for (pkg in packages.filterIsInstance<ExpoModulesPackage>()) {
      for (moduleClass in pkg.moduleClasses) {
        val module = moduleClass.getDeclaredConstructor().newInstance()
        module.appContext = ctx
        ctx.moduleRegistry.register(module)
      }
    }
    for (holder in ctx.moduleRegistry.all()) {
      holder.definition.onCreate.forEach { it() }
    }
  }

  override fun onHostResume(activity: Activity) {
    currentActivity = activity
  }

  override fun onHostPause(activity: Activity) {
    val ctx = appContext ?: return
    for (holder in ctx.moduleRegistry.all()) {
      holder.definition.onActivityEntersBackground.forEach { it() }
    }
  }

  override fun onHostDestroy(activity: Activity) {
    if (currentActivity != null && currentActivity !== activity) return
    for (view in views.keys.toList()) {
      destroyView(view)
    }
    val ctx = appContext
    if (ctx != null) {
      for (holder in ctx.moduleRegistry.all()) {
        holder.definition.onDestroy.forEach { it() }
      }
      ctx.moduleRegistry.clear()
    }
    appContext = null
    rootView = null
    surfaceName = null
    currentActivity = null
  }

  override fun onActivityResult(activity: Activity, requestCode: Int, resultCode: Int, data: Intent?) {
    val ctx = appContext ?: return
    val payload = OnActivityResultPayload(requestCode, resultCode, data)
    for (holder in ctx.moduleRegistry.all()) {
      holder.definition.onActivityResult.forEach { it(activity, payload) }
    }
  }

  override fun onBackPressed(): Boolean = backHandler?.invoke() ?: false

  /** The running module with this name. */
  fun module(name: String): Module =
      appContext?.moduleRegistry?.getModule(name) ?: throw IllegalStateException("No module named $name is running")

  /** Calls a module function by name, as the JavaScript side does. */
  fun call(module: String, function: String, vararg args: Any?): PromiseImpl {
    val definition = appContext?.moduleRegistry?.holder(module)?.definition
        ?: return rejected("ERR_MODULE_NOT_FOUND", "No module named $module")
    val fn = definition.functions[function]
        ?: return rejected("ERR_FUNCTION_NOT_FOUND", "$module has no function $function")
    return run(fn, args.toList())
  }

  /** Creates a view of the module's View definition in the running surface. Main thread only. */
  fun createView(module: String): View {
    val ctx = appContext ?: throw IllegalStateException("No surface is running")
    val definition = ctx.moduleRegistry.holder(module)?.definition?.view
        ?: throw IllegalArgumentException("$module has no view")
    val root = rootView
    val view = definition.viewClass.java
        .getConstructor(Context::class.java, AppContext::class.java)
        .newInstance(root?.context ?: context, ctx)
    views[view] = definition
    root?.addView(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
    return view
  }

  /** Sets props by name in the given order, then runs OnViewDidUpdateProps. Main thread only. */
  fun setProps(view: View, props: Map<String, Any?>) {
    val definition = views[view] ?: throw IllegalArgumentException("Not a view of this host")
    for ((name, value) in props) {
      val setter = definition.props[name] ?: throw IllegalArgumentException("The view has no prop $name")
      setter(view, value)
    }
    definition.onViewDidUpdateProps.forEach { it(view) }
  }

  /** Calls a view function by name with the view as its first argument. */
  fun callView(view: View, function: String, vararg args: Any?): PromiseImpl {
    val definition = views[view] ?: return rejected("ERR_VIEW_NOT_FOUND", "Not a view of this host")
    val fn = definition.functions[function]
        ?: return rejected("ERR_FUNCTION_NOT_FOUND", "The view has no function $function")
    return run(fn, listOf(view) + args.toList())
  }

  /** Removes the view from the surface and runs OnViewDestroys. Main thread only. */
  fun destroyView(view: View) {
    val definition = views.remove(view) ?: return
    (view.parent as? ViewGroup)?.removeView(view)
    definition.onViewDestroys.forEach { it(view) }
  }

  /**
   * Passes an event on to [eventListener]. Events of modules and views that are no longer running
   * are dropped; a running sender may only send the events it declared.
   */
  internal fun emit(sender: Any, name: String, body: Map<String, Any?>) {
    val declared = when (sender) {
      is Module -> appContext?.moduleRegistry?.holderOf(sender)?.definition?.events
      is View -> views[sender]?.events
      else -> null
    }
    if (declared == null) {
      Log.w("ExpoModules", "Event $name of a sender that is not running dropped")
      return
    }
    require(name in declared) { "Unsupported event: $name" }
    eventListener?.invoke(sender, name, body)
  }

  private fun run(fn: AsyncFunctionComponent, args: List<Any?>): PromiseImpl {
    val promise = PromiseImpl()
    val task = Runnable { fn.call(args, promise) }
    when (fn.queue) {
      Queue.MAIN -> mainHandler.post(task)
      Queue.DEFAULT -> background.execute(task)
    }
    return promise
  }

  private fun rejected(code: String, message: String) =
      PromiseImpl().apply { reject(CodedException(code, message, null)) }
}
