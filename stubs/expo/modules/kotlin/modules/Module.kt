// Stand-in for the Expo modules runtime's Module: the runtime sets appContext before it reads the
// definition, and sendEvent hands an event to the JavaScript side through the AppContext.
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData

  fun sendEvent(name: String, body: Map<String, Any?>? = null) {
    appContext.eventSink(this, name, body)
  }
}
