/*
 * Exposes one shared StreamMixer singleton to JavaScript as the "GappeyMusicMixer" Expo module,
 * with each function forwarding to a single mixer call. OnCreate routes the mixer's end and error
 * callbacks into onEnded and onError events, and OnDestroy detaches them before resetting the
 * mixer.
 */
package app.audio.streammixer

import expo.modules.gappeymusicmixer.VoiceChangerDsp
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class GappeyMusicMixerModule : Module() {
  override fun definition() =
    ModuleDefinition {
      Name("GappeyMusicMixer")

      Events("onEnded", "onError")

      OnCreate {
        StreamMixer.instance.setEndCallback {
          sendEvent("onEnded", emptyMap())
        }
        StreamMixer.instance.setErrorCallback { message ->
          sendEvent("onError", mapOf("message" to message))
        }
      }

      OnDestroy {
        // Clearing both callbacks before reset means nothing the mixer reports afterwards goes
        // through this module's sendEvent.
        StreamMixer.instance.setEndCallback(null)
        StreamMixer.instance.setErrorCallback(null)
        StreamMixer.instance.reset()
      }

      Function("attach") {
        StreamMixer.instance.attach()
      }

      Function("load") { uri: String ->
        val ctx = this@GappeyMusicMixerModule.appContext.reactContext ?: return@Function false
        val applicationContext = ctx.applicationContext ?: return@Function false
        StreamMixer.instance.startDecoding(applicationContext, uri)
        // True only reports that decoding was started, not that it finished.
        true
      }

      Function("play") {
        StreamMixer.instance.play()
      }

      Function("pause") {
        // JS pause maps to the mixer's stop(), while JS stop below maps to reset(), the same call
        // OnDestroy makes.
        StreamMixer.instance.stop()
      }

      Function("stop") {
        StreamMixer.instance.reset()
      }

      Function("seekTo") { ms: Double ->
        StreamMixer.instance.seek(ms)
      }

      Function("setGain") { gain: Double ->
        StreamMixer.instance.setVolume(gain.toFloat())
      }

      Function("setDropVoice") { drop: Boolean ->
        StreamMixer.instance.setMuted(drop)
      }

      Function("getPositionMs") {
        StreamMixer.instance.playbackPositionMs
      }

      Function("getDurationMs") {
        StreamMixer.instance.durationMs
      }

      Function("setVoiceChangerActive") { active: Boolean ->
        StreamMixer.instance.setEffectEnabled(active)
      }

      Function("setVoiceChangerParams") { pitchSemi: Double, formantSemi: Double ->
        StreamMixer.instance.setEffectParams(pitchSemi.toFloat(), formantSemi.toFloat())
      }

      Function("isVoiceChangerAvailable") {
        // Availability is asked of VoiceChangerDsp directly, not of the mixer.
        VoiceChangerDsp.isLoaded()
      }

      Function("setSuperNoiseCancellation") { enabled: Boolean ->
        StreamMixer.instance.setNoiseCancellationEnabled(enabled)
      }
    }
}
