// Stand-in for the Expo modules runtime's view events: a delegated property named after the event
// sends each call, with its payload, through the view's AppContext.
package expo.modules.kotlin.viewevent

import expo.modules.kotlin.views.ExpoView
import kotlin.reflect.KProperty

class ViewEventCallback<T>(private val name: String, private val view: ExpoView) {
  operator fun invoke(arg: T) {
    view.appContext.eventSink(view, name, arg)
  }
}

class EventDispatcher<T> {
  operator fun getValue(thisRef: ExpoView, property: KProperty<*>) = ViewEventCallback<T>(property.name, thisRef)
}

/** The untyped dispatcher: its payload is a map. */
fun EventDispatcher() = EventDispatcher<Map<String, Any>>()
