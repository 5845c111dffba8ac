// Stand-in for the Expo modules runtime's definition DSL. What a module declares is collected into
// a ModuleDefinitionData, from which a host calls functions by name with JS values (numbers as
// Double), runs the lifecycle callbacks and creates the module's view.
@file:Suppress("FunctionName", "UNCHECKED_CAST")

package expo.modules.kotlin.modules

import android.app.Activity
import android.content.Context
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.OnActivityResultPayload
import kotlin.reflect.KClass

class ModuleDefinitionData(
  val name: String,
  val functions: Map<String, (List<Any?>) -> Any?>,
  val asyncFunctions: Map<String, (List<Any?>, Promise) -> Unit>,
  val onCreate: List<() -> Unit>,
  val onDestroy: List<() -> Unit>,
  val onActivityResult: List<(Activity, OnActivityResultPayload) -> Unit>,
  val view: ViewDefinition<*>?,
)

class ViewDefinition<T : android.view.View>(
  private val viewClass: KClass<T>,
  private val props: Map<String, (T, Any?) -> Unit>,
  private val onUpdated: ((T) -> Unit)?,
  private val onDestroys: ((T) -> Unit)?,
) {
  fun create(context: Context, appContext: AppContext): T =
    viewClass.java.getConstructor(Context::class.java, AppContext::class.java).newInstance(context, appContext)

  /** Sets each prop in the given order, then runs OnViewDidUpdateProps once for the batch. */
  fun setProps(view: android.view.View, values: Map<String, Any?>) {
    values.forEach { (name, value) ->
      val setter = props[name] ?: throw IllegalArgumentException("unknown prop $name")
      setter(view as T, value)
    }
    onUpdated?.invoke(view as T)
  }

  fun destroy(view: android.view.View) {
    onDestroys?.invoke(view as T)
  }
}

class ViewDefinitionBuilder<T : android.view.View>(private val viewClass: KClass<T>) {
  private val props = LinkedHashMap<String, (T, Any?) -> Unit>()
  private var onUpdated: ((T) -> Unit)? = null
  private var onDestroys: ((T) -> Unit)? = null

  /** Every event a view sends reaches the host, so the declared names are not kept. */
  fun Events(vararg names: String) {}

  fun <P> Prop(name: String, body: (view: T, value: P) -> Unit) {
    props[name] = { view, value -> body(view, value as P) }
  }

  fun OnViewDidUpdateProps(body: (view: T) -> Unit) {
    onUpdated = body
  }

  fun OnViewDestroys(body: (view: T) -> Unit) {
    onDestroys = body
  }

  fun build() = ViewDefinition(viewClass, props, onUpdated, onDestroys)
}

class ModuleDefinitionBuilder {
  private var name = ""
  private val functions = LinkedHashMap<String, (List<Any?>) -> Any?>()
  private val asyncFunctions = LinkedHashMap<String, (List<Any?>, Promise) -> Unit>()
  private val onCreate = mutableListOf<() -> Unit>()
  private val onDestroy = mutableListOf<() -> Unit>()
  private val onActivityResult = mutableListOf<(Activity, OnActivityResultPayload) -> Unit>()
  private var view: ViewDefinition<*>? = null

  fun Name(name: String) {
    this.name = name
  }

  /** Every event a module sends reaches the host, so the declared names are not kept. */
  fun Events(vararg names: String) {}

  @JvmName("Function0")
  fun Function(name: String, body: () -> Any?) {
    functions[name] = { body() }
  }

  fun <R, P0> Function(name: String, body: (P0) -> R) {
    functions[name] = { args -> body(args[0] as P0) }
  }

  fun <R, P0, P1> Function(name: String, body: (P0, P1) -> R) {
    functions[name] = { args -> body(args[0] as P0, args[1] as P1) }
  }

  fun AsyncFunction(name: String, body: (Promise) -> Unit) {
    asyncFunctions[name] = { _, promise -> body(promise) }
  }

  fun OnCreate(body: () -> Unit) {
    onCreate += body
  }

  fun OnDestroy(body: () -> Unit) {
    onDestroy += body
  }

  fun OnActivityResult(body: (Activity, OnActivityResultPayload) -> Unit) {
    onActivityResult += body
  }

  fun <T : android.view.View> View(viewClass: KClass<T>, body: ViewDefinitionBuilder<T>.() -> Unit) {
    view = ViewDefinitionBuilder(viewClass).apply(body).build()
  }

  fun build() =
    ModuleDefinitionData(name, functions, asyncFunctions, onCreate, onDestroy, onActivityResult, view)
}

fun ModuleDefinition(body: ModuleDefinitionBuilder.() -> Unit): ModuleDefinitionData =
  ModuleDefinitionBuilder().apply(body).build()
