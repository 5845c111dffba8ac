/*
 * Tests the install referrer and the phone number hint by running script lines through the host
 * and comparing the whole list of lines it reports. One test instead builds the referrer's timeout
 * task and state callback by hand, sharing one AtomicBoolean and one promise, to check that the
 * promise settles only once. The last test also calls the phone hint module straight through its
 * definition, with no activity in its AppContext.
 */
package host

import android.content.pm.PackageManager
import com.android.installreferrer.api.InstallReferrerClient
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import installreferrer.InstallReferrerModule
import installreferrer.ReferrerStateCallback
import installreferrer.ReferrerTimeoutTask
import java.util.concurrent.atomic.AtomicBoolean
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import phone.hint.PhoneHintModule

/** The install referrer and the phone number hint, with the store and the user played by the host. */
@RunWith(RobolectricTestRunner::class)
class ReferrerAndPhoneHintTest {
  /**
   * Collects each report in order, and the tests compare the full list.
   */
  private val lines = mutableListOf<String>()
  private val host = Host { lines += it }

  private fun run(vararg script: String) = script.forEach(host::line)

  private fun referrer(status: String) = "GappeyInstallReferrer.getInstallReferrer resolved {\"status\":\"$status\"}"

  private fun hint(status: String) = "GappeyPhoneHint.requestPhoneNumberHint resolved {\"status\":\"$status\"}"

  @Test
  fun theInstallReferrerComesFromThePlayStore() {
    // host.wait(50) lets the reply arrive before lines is read.
    run("""host.playStore("utm_source=a&utm_medium=b")""", "GappeyInstallReferrer.getInstallReferrer()", "host.wait(50)")
    assertEquals(listOf("""GappeyInstallReferrer.getInstallReferrer resolved {"status":"success","installReferrer":"utm_source=a&utm_medium=b"}"""), lines)
  }

  @Test
  fun withoutThePlayStoreTheReferrerIsUnavailable() {
    run("GappeyInstallReferrer.getInstallReferrer()", "host.wait(50)")
    assertEquals(listOf(referrer("unavailable")), lines)
  }

  @Test
  fun aSetupAnsweredAfterTheTimeoutResolvesOnlyOnce() {
    val resolved = mutableListOf<Any?>()
    val promise = object : Promise {
      override fun resolve(value: Any?) { resolved += value }
    }
    val client = InstallReferrerClient.newBuilder(host.app).build()
    // Shared by the timeout and the callback. Whichever runs first resolves the promise, and the
    // test expects the later one to add nothing.
    val completed = AtomicBoolean()
    val timeout = ReferrerTimeoutTask(completed, client, promise)
    timeout.run()
    ReferrerStateCallback(InstallReferrerModule(), timeout, completed, client, promise)
      .onInstallReferrerSetupFinished(InstallReferrerClient.InstallReferrerResponse.OK)
    assertEquals(listOf(mapOf("status" to "unavailable")), resolved)
  }

  @Test
  fun thePickedNumberResolvesTheHint() {
    run("GappeyPhoneHint.requestPhoneNumberHint()", """host.pick("+15551234567")""")
    assertEquals(listOf("""GappeyPhoneHint.requestPhoneNumberHint resolved {"status":"success","phoneNumber":"+15551234567"}"""), lines)
  }

  @Test
  fun aCancelledPickerOrASecondRequestResolvesCancelled() {
    // host.pick(null) plays a dismissed picker.
    run("GappeyPhoneHint.requestPhoneNumberHint()", "host.pick(null)")
    assertEquals(listOf(hint("cancelled")), lines)
    // Only one more line is expected, so of these two requests just one settles, and it settles
    // cancelled.
    run("GappeyPhoneHint.requestPhoneNumberHint()", "GappeyPhoneHint.requestPhoneNumberHint()")
    assertEquals(listOf(hint("cancelled"), hint("cancelled")), lines)
  }

  @Test
  fun withoutTelephonyOrAnActivityTheHintIsUnavailable() {
    shadowOf(host.app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, false)
    run("GappeyPhoneHint.requestPhoneNumberHint()")
    assertEquals(listOf(hint("unavailable")), lines)
    // An AppContext with no activity and an event sink that drops every event.
    val module = PhoneHintModule().apply { appContext = AppContext(host.app, null) { _, _, _ -> } }
    // The promise formats its value with Host.json, which gives the body text that the last
    // assertion compares.
    module.definition().asyncFunctions.getValue("requestPhoneNumberHint")(emptyList(), object : Promise {
      override fun resolve(value: Any?) { lines += Host.json(value) }
    })
    assertEquals("""{"status":"unavailable"}""", lines.last())
  }
}
