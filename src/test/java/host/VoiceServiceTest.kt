/*
 * Exercises the voice room's foreground service through GappeyVoiceService script lines and checks
 * the events, notifications and wake lock the host reports. A start reports RUNNING and posts the
 * notification. An update reposts it, or starts fully if nothing runs. A stop reports STOPPED,
 * then DESTROYED, and removes the notification. Two tests go past the host: one grants
 * RECORD_AUDIO to change the service type that is claimed, and one builds the service with
 * Robolectric so that startForeground throws.
 */
package host

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.ServiceInfo
import expo.modules.gappeyvoiceservice.VoiceForegroundService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

/** The voice room's foreground service, driven through GappeyVoiceService from the example host. */
@RunWith(RobolectricTestRunner::class)
class VoiceServiceTest {
  private val lines = mutableListOf<String>()
  private val host = Host { lines += it }

  @After
  fun close() = host.close()

  private fun run(vararg script: String) = script.forEach(host::line)

  private fun state(name: String) = """event GappeyVoiceService.onStateChange {"state":"$name"}"""

  @Test
  fun startUpdateAndStopTheVoiceRoom() {
    run("""GappeyVoiceService.start("Room", "3 listeners")""")
    assertEquals(listOf("GappeyVoiceService.start -> true", state("RUNNING"), "notification \"Room\" \"3 listeners\""), lines)
    // The running room holds a wake lock, which stop releases.
    assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    // Cleared so the next assertion sees only what update and stop report.
    lines.clear()
    run("""GappeyVoiceService.update("Room", "4 listeners")""", "GappeyVoiceService.stop()")
    assertEquals(
      listOf("GappeyVoiceService.update -> true", "notification \"Room\" \"4 listeners\"",
        "GappeyVoiceService.stop -> true", state("STOPPED"), state("DESTROYED"), "notification none"),
      lines,
    )
    assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld)
  }

  @Test
  fun aStopBeforeAnyStartEndsCleanly() {
    run("GappeyVoiceService.stop()")
    // A stop with nothing running still reports both state events and leaves no service behind.
    assertEquals(listOf("GappeyVoiceService.stop -> true", state("STOPPED"), state("DESTROYED")), lines)
    assertNull(host.service)
    // Its brief foreground entry needs the channel.
    assertNotNull(host.app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel("gappey-voice-room-fgs"))
  }

  @Test
  fun anUpdateWhileNotRunningStartsFully() {
    run("""GappeyVoiceService.update("Room", "back")""")
    assertEquals(listOf("GappeyVoiceService.update -> true", state("RUNNING"), "notification \"Room\" \"back\""), lines)
  }

  @Test
  fun theMicrophoneTypeIsClaimedOnlyWithRecordAudio() {
    run("""GappeyVoiceService.start("Room", "a")""")
    // Without RECORD_AUDIO, only the media playback type is claimed.
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK, host.service!!.get().foregroundServiceType)
    run("GappeyVoiceService.stop()")
    // The grant is made after the stop, so the next start runs with it in place.
    shadowOf(host.app).grantPermissions(Manifest.permission.RECORD_AUDIO)
    run("""GappeyVoiceService.start("Room", "a")""")
    assertEquals(
      ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE,
      host.service!!.get().foregroundServiceType,
    )
  }

  @Test
  fun whenEveryForegroundStartThrowsItReportsStartFailedAndStopsItself() {
    // Built directly rather than through the host, so startForeground can be made to throw.
    val controller = Robolectric.buildService(VoiceForegroundService::class.java, Intent(host.app, VoiceForegroundService::class.java)).create()
    shadowOf(controller.get()).setThrowInStartForeground(IllegalStateException("not allowed"))
    // Flags 0, start id 1.
    controller.startCommand(0, 1)
    assertEquals(listOf(state("START_FAILED")), lines)
    assertTrue(shadowOf(controller.get()).isStoppedBySelf)
  }

  @Test
  fun showNotificationPostsItWithoutTheService() {
    // Posting the notification this way starts no service, as the null host.service below shows.
    run("""GappeyVoiceService.showNotification("Hi", "there")""")
    assertEquals(listOf("GappeyVoiceService.showNotification -> true", "notification \"Hi\" \"there\""), lines)
    assertNull(host.service)
  }
}
