// The example host: plays the part of the Expo runtime that loads this library's modules, and of
// the phone around them, under Robolectric. `main` runs a script (see ../shared/HOST.md): one call
// a line, printing each call's result and each event in the order they happen.
package host

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.app.Service
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.media.AudioFormat
import android.media.MediaFormat
import android.net.Uri
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import com.google.android.finsky.externalreferrer.PlayStoreReferrerService
import com.google.android.gms.auth.api.identity.SignInClient
import com.livekit.reactnative.LiveKitReactNative
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.events.OnActivityResultPayload
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.time.Duration
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.util.DataSource
import kotlin.system.exitProcess

fun main(args: Array<String>) {
  System.setProperty("host.script", args[0])
  val result = JUnitCore().run(HostRun::class.java)
  result.failures.forEach { System.err.println(it.trace) }
  exitProcess(if (result.wasSuccessful()) 0 else 1)
}

/** Runs the script under Robolectric; started by `main`, not by Surefire. */
@RunWith(RobolectricTestRunner::class)
class HostRun {
  @Test
  fun run() {
    val host = Host()
    File(System.getProperty("host.script")).forEachLine { host.line(it) }
    host.close()
  }
}

class Host(private val out: (String) -> Unit = ::println) {
  val app = RuntimeEnvironment.getApplication()
  val activity: Activity = Robolectric.buildActivity(Activity::class.java).setup().get()
  private val appContext = AppContext(app, activity, ::event)
  private val modules = LinkedHashMap<String, ModuleDefinitionData>()
  private val moduleNames = HashMap<Module, String>()
  private val views = LinkedHashMap<String, View>()
  /** Kept after unmount, for events that a view's late work still sends. */
  private val viewModules = HashMap<View, String>()
  var service: ServiceController<out Service>? = null
    private set
  private var startId = 0
  private var picked: Any? = null
  private var shownNotification = "none"
  private val call = Regex("""^(\w+)\.(\w+)\((.*)\)$""")

  init {
    shadowOf(app.packageManager).setSystemFeature(PackageManager.FEATURE_TELEPHONY, true)
    val listed = JSONObject(File("expo-module.config.json").readText()).getJSONObject("android").getJSONArray("modules")
    for (i in 0 until listed.length()) {
      val module = Class.forName(listed.getString(i)).getDeclaredConstructor().newInstance() as Module
      module.appContext = appContext
      val definition = module.definition()
      modules[definition.name] = definition
      moduleNames[module] = definition.name
    }
    modules.values.forEach { definition -> definition.onCreate.forEach { it() } }
  }

  fun close() {
    views.keys.toList().forEach { unmount(it) }
    stopService()
    modules.values.forEach { definition -> definition.onDestroy.forEach { it() } }
  }

  @Synchronized
  fun print(line: String) = out(line)

  private fun event(source: Any, name: String, body: Any?) {
    val from = if (source is Module) moduleNames[source] else viewModules[source] + ".view"
    print("event $from.$name ${json(body)}")
  }

  /** Runs one script line, then what the main looper has due. */
  fun line(text: String) {
    val line = text.substringBefore('#').trim()
    if (line.isEmpty()) return
    val match = call.matchEntire(line) ?: return print("error: not a call: $line")
    val (target, function, argText) = match.destructured
    try {
      val args = jsValue(JSONArray("[$argText]")) as List<Any?>
      if (target == "host") hostCall(function, args) else moduleCall(target, function, args)
    } catch (e: Throwable) {
      print("error: $target.$function: ${e.cause ?: e}")
    }
    idle()
    services()
  }

  /** Delivers the service intents the app started or stopped, as the OS does: one running instance. */
  private fun services() {
    val shadowApp = shadowOf(app)
    while (true) {
      val started = shadowApp.nextStartedService ?: break
      // Robolectric records bound services here too, such as the Play Store's.
      if (started.component?.packageName != app.packageName) continue
      val controller = service ?: Robolectric.buildService(
        Class.forName(started.component!!.className).asSubclass(Service::class.java), started,
      ).create().also { service = it }
      controller.withIntent(started).startCommand(0, ++startId)
      if (shadowOf(controller.get()).isStoppedBySelf) stopService()
    }
    while (shadowApp.nextStoppedService != null) stopService()
    idle()
    val notification = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.lastOrNull()
    val now = notification?.extras?.run { "\"${getCharSequence(Notification.EXTRA_TITLE)}\" \"${getCharSequence(Notification.EXTRA_TEXT)}\"" } ?: "none"
    if (now != shownNotification) print("notification $now")
    shownNotification = now
  }

  private fun stopService() {
    service?.destroy()
    service = null
  }

  private fun moduleCall(name: String, function: String, args: List<Any?>) {
    val definition = definition(name)
    definition.functions[function]?.let { return print("$name.$function -> ${json(it(args))}") }
    val async = definition.asyncFunctions[function] ?: throw IllegalArgumentException("no function $function")
    async(args, object : Promise {
      override fun resolve(value: Any?) = print("$name.$function resolved ${json(value)}")
    })
  }

  private fun hostCall(function: String, args: List<Any?>) {
    when (function) {
      "mount" -> mount(args[0] as String, args[1] as Map<String, Any?>)
      "props" -> definition(args[0] as String).view!!.setProps(views.getValue(args[0] as String), args[1] as Map<String, Any?>)
      "unmount" -> unmount(args[0] as String)
      "wait" -> waitFor((args[0] as Double).toLong())
      "media" -> media(args[0] as String)
      "mic" -> mic(args[0] as String, args[1] as String)
      "playStore" -> playStore(args[0] as String)
      "pick" -> pick(args[0] as String?)
      else -> throw IllegalArgumentException("no host call $function")
    }
  }

  private fun definition(name: String) = modules[name] ?: throw IllegalArgumentException("no module $name")

  private fun mount(name: String, props: Map<String, Any?>) {
    val viewDefinition = definition(name).view!!
    val view = viewDefinition.create(activity, appContext)
    views[name] = view
    viewModules[view] = name
    viewDefinition.setProps(view, props)
    // A device attaches the view in a later UI pass, after the loads its props queued have started.
    waitFor(50)
    activity.findViewById<ViewGroup>(android.R.id.content)!!.addView(view)
  }

  private fun unmount(name: String) {
    val view = views.getValue(name)
    (view.parent as ViewGroup).removeView(view)
    definition(name).view!!.destroy(view)
    views.remove(name)
  }

  /** The device's media decoder can read this WAV: its PCM is registered as one raw audio track. */
  private fun media(uri: String) {
    val wav = Wav.read(Uri.parse(uri).path ?: uri)
    val format = MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_RAW, wav.rate, wav.channels)
    format.setLong(MediaFormat.KEY_DURATION, wav.pcm.size / (2L * wav.channels) * 1_000_000L / wav.rate)
    format.setInteger(MediaFormat.KEY_PCM_ENCODING, AudioFormat.ENCODING_PCM_16BIT)
    ShadowMediaExtractor.addTrack(DataSource.toDataSource(app, Uri.parse(uri)), format, wav.pcm)
  }

  /**
   * The microphone: feeds the WAV to the registered capture post-processor (unless bypassed) in
   * 10 ms blocks of float samples in the 16-bit range, in real time, and writes what comes back.
   */
  private fun mic(input: String, output: String) {
    val wav = Wav.read(input)
    val samples = wav.samples().map { it.toFloat() }
    val controller = LiveKitReactNative.audioProcessingController
    val processor = controller.capturePostProcessor.takeUnless { controller.bypassCapturePostProcessing }
    processor?.initializeAudioProcessing(wav.rate, 1)
    val frames = wav.rate / 100
    val result = ShortArray(samples.size)
    val buffer = ByteBuffer.allocateDirect(frames * 4).order(ByteOrder.nativeOrder())
    for (start in samples.indices step frames) {
      val count = minOf(frames, samples.size - start)
      val floats = buffer.asFloatBuffer()
      for (i in 0 until frames) floats.put(i, if (i < count) samples[start + i] else 0f)
      processor?.processAudio(1, frames, buffer)
      for (i in 0 until count) result[start + i] = floats.get(i).coerceIn(-32768f, 32767f).toInt().toShort()
      waitFor(10)
    }
    Wav.of(wav.rate, result).write(output)
  }

  /** The Play Store is installed and its referrer service answers this referrer. */
  private fun playStore(referrer: String) {
    val component = ComponentName("com.android.vending", "com.google.android.finsky.externalreferrer.GetInstallReferrerService")
    val packages = shadowOf(app.packageManager)
    packages.installPackage(PackageInfo().apply {
      packageName = component.packageName
      longVersionCode = 80837300
      applicationInfo = ApplicationInfo().apply { packageName = component.packageName }
    })
    packages.addServiceIfNotPresent(component)
    packages.addIntentFilterForService(component, IntentFilter("com.google.android.finsky.BIND_GET_INSTALL_REFERRER_SERVICE"))
    shadowOf(app).setComponentNameAndServiceForBindService(component, PlayStoreReferrerService(referrer))
  }

  /** The user picks this number in the phone number picker, or cancels it (null). */
  private fun pick(number: String?) {
    val request = shadowOf(activity).lastIntentSenderRequest
    if (request == null || request === picked) throw IllegalStateException("no picker is open")
    picked = request
    val data = number?.let { Intent().putExtra(SignInClient.EXTRA_PHONE_NUMBER, it) }
    val payload = OnActivityResultPayload(request.requestCode, if (number == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, data)
    modules.values.forEach { definition -> definition.onActivityResult.forEach { it(activity, payload) } }
  }

  /** Lets background work run in real time while the main looper's clock keeps pace. */
  fun waitFor(ms: Long) {
    var left = ms
    while (left > 0) {
      val step = minOf(10L, left)
      Thread.sleep(step)
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(step))
      left -= step
    }
  }

  private fun idle() = shadowOf(Looper.getMainLooper()).idle()

  companion object {
    /** JS values: numbers arrive as Double, objects as maps in their given order. */
    fun jsValue(value: Any?): Any? = when (value) {
      JSONObject.NULL, null -> null
      is Number -> value.toDouble()
      is JSONArray -> (0 until value.length()).map { jsValue(value.get(it)) }
      is JSONObject -> value.keys().asSequence().associateWith { jsValue(value.get(it)) }
      else -> value
    }

    fun json(value: Any?): String = when (value) {
      null, Unit -> "null"
      is String -> JSONObject.quote(value)
      is Number -> JSONObject.numberToString(value)
      else -> JSONObject.wrap(value).toString()
    }
  }
}
