/*
 * Turns JavaScript calls into work for the voice foreground service. start, update and stop each
 * build an intent for VoiceForegroundService and pass it to startForegroundService, with the
 * action telling them apart and no action at all for start. setTitle, setBody and showNotification
 * call VoiceServiceController directly and send no intent. The listener added in OnCreate forwards
 * each controller state to JavaScript by its name, so events flow only after the module has been
 * created.
 */
package expo.modules.gappeyvoiceservice

import android.content.Intent
import androidx.core.content.ContextCompat
import expo.modules.gappeyvoiceservice.VoiceForegroundService.VoiceServiceController
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Starts, updates and stops VoiceForegroundService, and reports its states as onStateChange.
 */
class GappeyVoiceServiceModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("GappeyVoiceService")

    Events("onStateChange")

    OnCreate {
      // Each state change becomes an onStateChange event whose body holds the state enum's name as
      // a string.
      VoiceServiceController.addListener { state ->
        sendEvent("onStateChange", mapOf("state" to state.name))
      }
    }

    Function("start") { title: String, body: String ->
      startService(null, title, body)
    }

    Function("update") { title: String, body: String ->
      startService(VoiceServiceController.ACTION_UPDATE, title, body)
    }

    Function("stop") {
      startService(VoiceServiceController.ACTION_STOP, null, null)
    }

    Function("setTitle") { title: String ->
      VoiceServiceController.setTitle(title)
    }

    Function("setBody") { body: String ->
      VoiceServiceController.setBody(body)
    }

    Function("showNotification") { title: String, body: String ->
      val context = appContext.reactContext ?: return@Function false
      VoiceServiceController.showVoiceNotification(context, title, body)
    }
  }

  // Every intent goes through startForegroundService, since the service enters the foreground
  // for each of them, even for a stop that arrives first.
  private fun startService(action: String?, title: String?, body: String?): Boolean {
    val context = appContext.reactContext ?: return false
    val intent = Intent(context, VoiceForegroundService::class.java).setAction(action)
    // A null title or body adds no extra, as for stop.
    title?.let { intent.putExtra("title", it) }
    body?.let { intent.putExtra("body", it) }
    ContextCompat.startForegroundService(context, intent)
    return true
  }
}
