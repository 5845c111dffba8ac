/*
 * Runs a foreground service that keeps voice-room audio and the microphone alive in the
 * background, using an ongoing notification and a partial wake lock. onStartCommand reads the
 * title and body extras, then stops, only refreshes the notification, or creates the channel and
 * enters the foreground. That last step tries the microphone type first, then without it, then
 * with minimal notifications. The companion VoiceServiceController holds running flags and
 * notification text shared across starts. It reports RUNNING, STOPPED, START_FAILED and DESTROYED
 * to registered listeners.
 */
package expo.modules.gappeyvoiceservice

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.os.Build
import android.os.IBinder
import android.os.PowerManager
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat

class VoiceForegroundService : Service() {
  /**
   * Non-null only between a successful acquire and releaseWakeLock.
   */
  private var wakeLock: PowerManager.WakeLock? = null

  private fun acquireWakeLock() {
    // Already held: repeated starts don't create further locks.
    if (wakeLock?.isHeld == true) return
    val pm = getSystemService(Context.POWER_SERVICE) as? PowerManager ?: return
    @Suppress("DEPRECATION")
    val wl =
        pm.newWakeLock(
            PowerManager.PARTIAL_WAKE_LOCK,
            "gappey:voice-room",
        )
    // Not reference counted, so a single release frees it however often acquire was called.
    wl.setReferenceCounted(false)
    // 6 h × 60 min × 60 s × 1000 ms = 21,600,000 ms; the lock lapses by itself after that even if
    // never released.
    val timeoutMs = 6L * 60L * 60L * 1000L
    wl.acquire(timeoutMs)
    wakeLock = wl
  }

  private fun releaseWakeLock() {
    try {
      if (wakeLock?.isHeld == true) {
        wakeLock?.release()
      }
    } catch (_: Throwable) {
      // ignore
    }
    // Cleared even when release threw, so the next start builds a fresh lock.
    wakeLock = null
  }

  /**
   * Tapping the notification brings the app's launch activity to the front; with no launch intent
   * for the package, the notification has no tap action.
   */
  private fun buildNotification(title: String, body: String): Notification {
    val launch =
        packageManager.getLaunchIntentForPackage(packageName)?.apply {
          flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
        }

    // FLAG_IMMUTABLE exists only from API 23, so it is added only there.
    val pendingIntentFlags =
        PendingIntent.FLAG_UPDATE_CURRENT or
            (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)
    val pi =
        launch?.let {
          PendingIntent.getActivity(this, 0, it, pendingIntentFlags)
        }

    // An icon id of 0 means the app set none, so a platform drawable is used instead.
    val smallIcon = (applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.ic_btn_speak_now)
    return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
        .setSmallIcon(smallIcon)
        .setContentTitle(title)
        .setContentText(body)
        .setOngoing(true)
        .setOnlyAlertOnce(true)
        .setCategory(NotificationCompat.CATEGORY_SERVICE)
        .setPriority(NotificationCompat.PRIORITY_LOW)
        .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
        .setContentIntent(pi)
        .build()
  }

  /**
   * Channels exist only from Android O. An existing channel is left untouched, so edits to the
   * name or settings here don't reach devices that already created it.
   */
  private fun createNotificationChannel() {
    try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
        val nm = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager ?: return
        val existing = nm.getNotificationChannel(NOTIFICATION_CHANNEL_ID)
        if (existing != null) return
        val channel =
            @Suppress("DEPRECATION")
            NotificationChannel(
                NOTIFICATION_CHANNEL_ID,
                "Voice room (live audio)",
                NotificationManager.IMPORTANCE_LOW,
            )
        channel.description =
            "Keeps your voice room audio and microphone active in the background"
        channel.setShowBadge(false)
        channel.enableVibration(false)
        channel.setSound(null, null)
        nm.createNotificationChannel(channel)
      }
    } catch (_: Throwable) {
      // ignore
    }
  }

  /**
   * Minimal notification without tap action, category or priority, used when the full one can't be
   * built or started with.
   */
  private fun buildFallbackNotification(title: String, body: String): Notification {
    val smallIcon = (applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.ic_btn_speak_now)
    return NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
        .setSmallIcon(smallIcon)
        .setContentTitle(title)
        .setContentText(body)
        .setOngoing(true)
        .build()
  }

  /**
   * Returns false instead of throwing. From Android Q a service type is passed. The microphone
   * type is added only when asked for, on R or later, and when RECORD_AUDIO is granted, since
   * claiming it without the permission can make startForeground throw.
   */
  private fun startForegroundCompat(notification: Notification, tryMicFgsType: Boolean): Boolean {
    return try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        val canAddMicrophone =
            tryMicFgsType &&
                Build.VERSION.SDK_INT >= Build.VERSION_CODES.R &&
                ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) ==
                    PackageManager.PERMISSION_GRANTED
        val serviceType =
            if (canAddMicrophone) {
              ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK or
                  ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            } else {
              ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            }
        startForeground(NOTIFICATION_ID, notification, serviceType)
      } else {
        startForeground(NOTIFICATION_ID, notification)
      }
      true
    } catch (_: Throwable) {
      false
    }
  }

  /**
   * Last resort with the minimal notification and only the media playback type. If that throws, an
   * identical notification is built once more and tried again; returns false only when both
   * attempts fail.
   */
  private fun startForegroundWithFallback(title: String, body: String): Boolean {
    return try {
      val fallback = buildFallbackNotification(title, body)
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        startForeground(
            NOTIFICATION_ID,
            fallback,
            ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
        )
      } else {
        startForeground(NOTIFICATION_ID, fallback)
      }
      true
    } catch (_: Throwable) {
      try {
        val safe =
            NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                .setSmallIcon(applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.ic_btn_speak_now)
                .setContentTitle(title)
                .setContentText(body)
                .setOngoing(true)
                .build()

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
          startForeground(
              NOTIFICATION_ID,
              safe,
              ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK,
          )
        } else {
          startForeground(NOTIFICATION_ID, safe)
        }
        true
      } catch (_: Throwable) {
        false
      }
    }
  }

  /**
   * Stores the text so a later stop can reuse it, then reposts under NOTIFICATION_ID, replacing
   * the foreground notification in place.
   */
  fun updateNotification(title: String, body: String) {
    try {
      currentTitle = title
      currentBody = body
      val notification = buildNotification(title, body)
      val nm = getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
      nm?.notify(NOTIFICATION_ID, notification)
    } catch (_: Throwable) {
      // ignore
    }
  }

  /**
   * Reports DESTROYED even after stopVoiceService already reported STOPPED, so listeners can see
   * both for one stop.
   */
  override fun onDestroy() {
    isRunning = false
    isStarted = false
    VoiceServiceController.notifyState(VoiceServiceController.ServiceState.DESTROYED)
    releaseWakeLock()
    super.onDestroy()
  }

  /**
   * Start-only service; binding returns no interface.
   */
  override fun onBind(intent: Intent?): IBinder? = null

  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    val action = intent?.action
    // A stop action wins over any extras sent with it.
    if (action == ACTION_STOP) {
      stopVoiceService()
      return START_NOT_STICKY
    }

    val title = intent?.getStringExtra("title") ?: "Gappey voice room"
    val body = intent?.getStringExtra("body") ?: "Connected to the room"

    // Allow lightweight "update" calls without re-starting the service.
    if (action == ACTION_UPDATE && isRunning) {
      updateNotification(title, body)
      return START_NOT_STICKY
    }

    // Reached on a normal start, and also for an UPDATE while not running, which then starts the
    // service fully.
    createNotificationChannel()
    val notification =
        try {
          buildNotification(title, body)
        } catch (_: Throwable) {
          buildFallbackNotification(title, body)
        }

    // Attempts run in order: microphone type, media playback only, then minimal notifications. The
    // || chain stops at the first success.
    val ok =
        startForegroundCompat(notification, tryMicFgsType = true) ||
            startForegroundCompat(notification, tryMicFgsType = false) ||
            startForegroundWithFallback(title, body)

    if (!ok) {
      try {
        // Stops the service even after a failed foreground start, so it does not keep running
        // unannounced.
        stopSelf()
      } catch (_: Throwable) {
        // ignore
      }
      VoiceServiceController.notifyState(VoiceServiceController.ServiceState.START_FAILED)
    } else {
      isRunning = true
      isStarted = true
      currentTitle = title
      currentBody = body
      VoiceServiceController.notifyState(VoiceServiceController.ServiceState.RUNNING)
      try {
        // The wake lock is taken only once in the foreground; if acquiring fails, the service
        // keeps running without it.
        acquireWakeLock()
      } catch (_: Throwable) {
        // ignore
      }
    }

    // Not sticky: if the process is killed, the system does not recreate the service on its own.
    return START_NOT_STICKY
  }

  private fun stopVoiceService() {
    // Enter the foreground first if the service is not running yet. That needs the channel, which a
    // stop sent before any start has not created.
    if (!isRunning) {
      createNotificationChannel()
      // Reuses the last stored text, with defaults when none was ever set.
      val title = currentTitle ?: "Gappey voice room"
      val body = currentBody ?: "Closing..."
      startForegroundWithFallback(title, body)
    }

    isRunning = false
    isStarted = false
    VoiceServiceController.notifyState(VoiceServiceController.ServiceState.STOPPED)
    releaseWakeLock()
    try {
      // STOP_FOREGROUND_REMOVE also takes the notification down.
      stopForeground(STOP_FOREGROUND_REMOVE)
    } catch (_: Throwable) {
      // ignore
    }
    try {
      stopSelf()
    } catch (_: Throwable) {
      // ignore
    }
  }

  /**
   * Process-wide state shared by the service instance and callers. Fields are volatile for
   * cross-thread reads; the listener list is guarded by its own lock.
   */
  companion object VoiceServiceController {
    const val ACTION_STOP = "expo.modules.gappeyvoiceservice.STOP"
    const val ACTION_UPDATE = "expo.modules.gappeyvoiceservice.UPDATE"

    private const val NOTIFICATION_CHANNEL_ID = "gappey-voice-room-fgs"
    private const val NOTIFICATION_ID = 7421

    /**
     * isRunning decides whether UPDATE only refreshes the notification and whether a stop must
     * first enter the foreground.
     */
    @Volatile private var isRunning: Boolean = false
    @Volatile private var isStarted: Boolean = false
    /**
     * Last notification text, used when a stop arrives before the service is running.
     */
    @Volatile private var currentTitle: String? = null
    @Volatile private var currentBody: String? = null

    /**
     * Listeners are never removed and are called on whichever thread reports the state.
     */
    private val listeners = mutableListOf<(ServiceState) -> Unit>()

    enum class ServiceState {
      RUNNING,
      STOPPED,
      START_FAILED,
      DESTROYED,
    }

    fun addListener(listener: (ServiceState) -> Unit) {
      synchronized(listeners) { listeners.add(listener) }
    }

    /**
     * Only stores text for the next notification build; what is shown now does not change.
     */
    fun setTitle(title: String) {
      currentTitle = title
    }

    fun setBody(body: String) {
      currentBody = body
    }

    /**
     * Posts the same notification under NOTIFICATION_ID from any Context without starting the
     * service. It relies on the service's channel, which on Android O and later must already exist
     * for the notification to appear. Returns false only if something throws, so a missing
     * NotificationManager still yields true.
     */
    fun showVoiceNotification(context: Context, title: String, body: String): Boolean {
      return try {
        currentTitle = title
        currentBody = body
        val nm = context.getSystemService(Context.NOTIFICATION_SERVICE) as? NotificationManager
        val launch =
            context.packageManager.getLaunchIntentForPackage(context.packageName)?.apply {
              flags = Intent.FLAG_ACTIVITY_SINGLE_TOP or Intent.FLAG_ACTIVITY_CLEAR_TOP
            }
        val pendingIntentFlags =
            PendingIntent.FLAG_UPDATE_CURRENT or
                (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) PendingIntent.FLAG_IMMUTABLE else 0)
        val pi =
            launch?.let {
              PendingIntent.getActivity(context, 0, it, pendingIntentFlags)
            }
        val smallIcon =
            (context.applicationInfo.icon.takeIf { it != 0 } ?: android.R.drawable.ic_btn_speak_now)
        val notification =
          NotificationCompat.Builder(context, NOTIFICATION_CHANNEL_ID)
            .setSmallIcon(smallIcon)
            .setContentTitle(title)
            .setContentText(body)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setContentIntent(pi)
            .build()
        nm?.notify(NOTIFICATION_ID, notification)
        true
      } catch (_: Throwable) {
        false
      }
    }

    private fun notifyState(state: ServiceState) {
      // Iterates a snapshot, so listeners run without holding the lock and may add listeners
      // without breaking the loop.
      val copy = synchronized(listeners) { listeners.toList() }
      for (l in copy) {
        try {
          // A throwing listener does not keep the others from being called.
          l(state)
        } catch (_: Throwable) {
          // ignore
        }
      }
    }
  }
}
