// Stand-in for the Expo modules runtime (expo-modules-core), which a React Native app hosts and
// which can't run here: only the members this project calls. The host that creates modules hands
// in the contexts and the sink that carries module and view events to the JavaScript side.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context

class AppContext(
  val reactContext: Context?,
  val currentActivity: Activity?,
  /** Receives every event: `source` is the Module or the view that sent it. */
  val eventSink: (source: Any, name: String, body: Any?) -> Unit,
)
