// Stand-in for Expo's module API (expo-modules-core): Module and the ModuleDefinition entries this module
// uses, plus the host's side, ModuleHost: what Expo does with a module and its view.
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

import android.content.Context
import android.view.View
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KClass

abstract class Module {
  lateinit var appContext: AppContext
  abstract fun definition(): ModuleDefinitionData
}

fun Module.ModuleDefinition(body: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData().apply(body)

class ModuleDefinitionData {
  var name = ""
  var onCreate: () -> Unit = {}
  var view: ViewDefinition<*>? = null
  fun Name(name: String) { this.name = name }
  fun OnCreate(body: () -> Unit) { onCreate = body }
  fun <T : View> View(type: KClass<T>, body: ViewDefinition<T>.() -> Unit) { view = ViewDefinition(type).apply(body) }
}

class ViewDefinition<T : View>(val type: KClass<T>) {
  val events = mutableSetOf<String>()
  val props = mutableMapOf<String, (T, Any?) -> Unit>()
  fun Events(vararg names: String) { events += names }
  /**
   * The value is cast with no conversion. Expo instead converts each JS value to the setter's
   * parameter type before calling it.
   */
  fun <P> Prop(name: String, setter: (T, P) -> Unit) { props[name] = { view, value -> setter(view, value as P) } }
}

/** Creates the module, runs its definition and OnCreate; creates its view and sets its props. */
class ModuleHost(module: Module, val appContext: AppContext) {
  val definition = module.also { it.appContext = appContext }.definition().also { it.onCreate() }
  private val view get() = definition.view!!

  fun createView(context: Context): View =
    view.type.java.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext)

  /** The prop of a declared event is the app's handler for it. */
  fun setProp(target: View, name: String, value: Any?) {
    if (name in view.events) (target as ExpoView).handlers[name] = value as (Map<String, Any?>) -> Unit
    else (view.props.getValue(name) as (View, Any?) -> Unit)(target, value)
  }
}
