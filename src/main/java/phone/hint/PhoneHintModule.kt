/*
 * Asks the Google Play services phone-number hint picker for the device's number and settles a
 * JavaScript promise with a status map (success with phoneNumber, cancelled, or unavailable); it
 * never rejects. Only one request is tracked at a time, in pendingPromise, and a main-thread timer
 * caps how long it can wait. The async function fetches the hint intent and launches it,
 * OnActivityResult reads the chosen number, and each way a request can finish clears the timer and
 * pendingPromise.
 */
package phone.hint

import android.app.Activity
import android.app.PendingIntent
import android.os.Handler
import android.os.Looper
import com.google.android.gms.auth.api.identity.GetPhoneNumberHintIntentRequest
import com.google.android.gms.auth.api.identity.Identity
import com.google.android.gms.tasks.OnFailureListener
import com.google.android.gms.tasks.OnSuccessListener
import expo.modules.kotlin.Promise
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class PhoneHintModule : Module() {
  private val handler = Handler(Looper.getMainLooper())
  /**
   * OnActivityResult ignores results without this code, so results from other launches on the
   * activity pass through untouched.
   */
  private val requestCode = 10091
  /**
   * Shared by the async function, OnActivityResult, FailureHandler and TimeoutTask; null means no
   * request is waiting.
   */
  private var pendingPromise: Promise? = null
  private var timeoutTask: Runnable? = null

  override fun definition() = ModuleDefinition {
    Name("GappeyPhoneHint")

    AsyncFunction("requestPhoneNumberHint") { promise: Promise ->
      val activity = appContext.currentActivity

      if (activity == null) {
        promise.resolve(mapOf("status" to "unavailable"))
        return@AsyncFunction
      }

      // The earlier request's timer is dropped because that request is settled just below, so its
      // timeout has nothing left to do.
      removeTimeoutCallback()

      // Only one request may be pending; an older one is reported as cancelled
      pendingPromise?.resolve(mapOf("status" to "cancelled"))

      pendingPromise = promise

      // Give up on the hint picker after 60 seconds
      val timeoutRunnable = TimeoutTask(this@PhoneHintModule, promise)
      timeoutTask = timeoutRunnable
      // 60000 ms; TimeoutTask resolves "cancelled" only if this promise is still the pending one
      // when it fires.
      handler.postDelayed(timeoutRunnable, 60000)

      try {
        val hintRequest = GetPhoneNumberHintIntentRequest.builder().build()
        val credentialsClient = Identity.getSignInClient(activity)

        credentialsClient.getPhoneNumberHintIntent(hintRequest)
          .addOnSuccessListener(SuccessCallback({ intent ->
            try {
              // The picker's outcome comes back through OnActivityResult under requestCode; the
              // three zeros pass no extra intent flags.
              activity.startIntentSenderForResult(
                intent.intentSender,
                requestCode,
                null,
                0,
                0,
                0
              )
            } catch (e: Exception) {
              removeTimeoutCallback()
              pendingPromise?.resolve(mapOf("status" to "unavailable"))
              pendingPromise = null
            }
          }))
          .addOnFailureListener(FailureHandler(this@PhoneHintModule, promise))
      } catch (e: Exception) {
        removeTimeoutCallback()
        pendingPromise?.resolve(mapOf("status" to "unavailable"))
        pendingPromise = null
      }
    }

    OnActivityResult { activity, payload ->
      if (payload.requestCode != requestCode) {
        return@OnActivityResult
      }

      removeTimeoutCallback()

      // The promise is taken and the field cleared before resolving, so a late FailureHandler or
      // TimeoutTask finds nothing pending.
      val promise = pendingPromise
      pendingPromise = null

      if (promise == null) {
        return@OnActivityResult
      }

      // Only RESULT_OK with data can give "success"; a blank or unreadable number, or any other
      // result code, gives "unavailable".
      if (payload.resultCode == Activity.RESULT_OK && payload.data != null) {
        try {
          val credentialsClient = Identity.getSignInClient(activity)
          val phoneNumber = credentialsClient.getPhoneNumberFromIntent(payload.data)

          if (phoneNumber.isNullOrBlank()) {
            promise.resolve(mapOf("status" to "unavailable"))
          } else {
            promise.resolve(mapOf("status" to "success", "phoneNumber" to phoneNumber))
          }
        } catch (error: Exception) {
          promise.resolve(mapOf("status" to "unavailable"))
        }
      } else if (payload.resultCode == Activity.RESULT_CANCELED) {
        promise.resolve(mapOf("status" to "cancelled"))
      } else {
        promise.resolve(mapOf("status" to "unavailable"))
      }
    }
  }

  private fun removeTimeoutCallback() {
    timeoutTask?.let { handler.removeCallbacks(it) }
    timeoutTask = null
  }

  /**
   * Wraps a Kotlin lambda so it can be passed where the Tasks API expects an OnSuccessListener.
   */
  private class SuccessCallback(private val function: (PendingIntent) -> Unit) : OnSuccessListener<PendingIntent> {
    override fun onSuccess(result: PendingIntent) {
      function(result)
    }
  }

  private class FailureHandler(
    private val module: PhoneHintModule,
    private val promise: Promise
  ) : OnFailureListener {
    override fun onFailure(exception: Exception) {
      // Like TimeoutTask, it acts only while its own request is pending, so a late failure leaves a
      // newer request and its timer alone.
      if (module.pendingPromise != promise) return
      module.removeTimeoutCallback()
      promise.resolve(mapOf("status" to "unavailable"))
      module.pendingPromise = null
    }
  }

  private class TimeoutTask(
    private val module: PhoneHintModule,
    private val promise: Promise
  ) : Runnable {
    override fun run() {
      // A timer left from a replaced or finished request fails this check and does nothing.
      if (module.pendingPromise == promise) {
        promise.resolve(mapOf("status" to "cancelled"))
        module.pendingPromise = null
      }
    }
  }
}
