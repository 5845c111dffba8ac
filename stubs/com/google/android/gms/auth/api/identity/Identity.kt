// Stand-in for Google Play services' phone number hint (play-services-auth), a sign-in service
// that can't be had here. On a device with the telephony feature it hands out a PendingIntent for
// the number picker; the picker puts the chosen number into its result Intent under
// EXTRA_PHONE_NUMBER. Task and its listeners are the real play-services-tasks.
package com.google.android.gms.auth.api.identity

import android.app.Activity
import android.app.PendingIntent
import android.content.Intent
import android.content.pm.PackageManager
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks

object Identity {
  @JvmStatic
  fun getSignInClient(activity: Activity) = SignInClient(activity)
}

class GetPhoneNumberHintIntentRequest private constructor() {
  class Builder {
    fun build() = GetPhoneNumberHintIntentRequest()
  }

  companion object {
    @JvmStatic
    fun builder() = Builder()
  }
}

class SignInClient internal constructor(private val activity: Activity) {
  fun getPhoneNumberHintIntent(request: GetPhoneNumberHintIntentRequest): Task<PendingIntent> {
    if (!activity.packageManager.hasSystemFeature(PackageManager.FEATURE_TELEPHONY)) {
      return Tasks.forException(IllegalStateException("This device has no telephony"))
    }
    val picker = Intent(ACTION_PHONE_NUMBER_HINT).setPackage(activity.packageName)
    return Tasks.forResult(PendingIntent.getActivity(activity, 0, picker, PendingIntent.FLAG_IMMUTABLE))
  }

  fun getPhoneNumberFromIntent(data: Intent?): String =
    data?.getStringExtra(EXTRA_PHONE_NUMBER) ?: throw IllegalArgumentException("No phone number in the result")

  companion object {
    const val ACTION_PHONE_NUMBER_HINT = "com.google.android.gms.auth.api.phone.HINT"
    const val EXTRA_PHONE_NUMBER = "phone_number"
  }
}
