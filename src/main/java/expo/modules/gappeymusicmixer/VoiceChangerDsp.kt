/*
 * Wraps a native voice-processing library behind guarded Kotlin calls. The library is loaded once,
 * when the object is first used. If that load fails, loaded stays false and every public method
 * returns without doing anything. Otherwise each method forwards its arguments to the matching
 * external function and turns any Throwable into a log warning, so callers never see an exception
 * from it.
 */
package expo.modules.gappeymusicmixer

import android.util.Log

import java.nio.ByteBuffer

object VoiceChangerDsp {
  /**
   * Set only in the init block; nothing changes it afterwards.
   */
  private var loaded = false

  init {
    try {
      System.loadLibrary("gappey_voice_dsp")
      loaded = true
      Log.i("VoiceChangerDsp", "Native library gappey_voice_dsp loaded successfully")
    } catch (t: Throwable) {
      Log.w("VoiceChangerDsp", "Failed to load native library gappey_voice_dsp: ${t.message}")
      loaded = false
    }
  }

  fun isLoaded(): Boolean = loaded

  fun init(sampleRate: Int, channels: Int) {
    if (!loaded) return
    try {
      nativeInit(sampleRate, channels)
    } catch (t: Throwable) {
      Log.w("VoiceChangerDsp", "nativeInit error: ${t.message}")
    }
  }

  fun setParams(pitchSemitones: Float, formantSemitones: Float) {
    if (!loaded) return
    try {
      nativeSetParams(pitchSemitones, formantSemitones)
    } catch (t: Throwable) {
      Log.w("VoiceChangerDsp", "nativeSetParams error: ${t.message}")
    }
  }

  fun setSuperNoiseCancellation(enabled: Boolean) {
    if (!loaded) return
    try {
      nativeSetSuperNoiseCancellation(enabled)
    } catch (t: Throwable) {
      Log.w("VoiceChangerDsp", "nativeSetSuperNoiseCancellation error: ${t.message}")
    }
  }

  fun setVoiceChangerActive(active: Boolean) {
    if (!loaded) return
    try {
      nativeSetVoiceChangerActive(active)
    } catch (t: Throwable) {
      Log.w("VoiceChangerDsp", "nativeSetVoiceChangerActive error: ${t.message}")
    }
  }

  /**
   * The buffer, numFrames, numBands and isFloat are forwarded unchecked, so their meaning is set
   * by the native side.
   */
  fun process(buffer: ByteBuffer, numFrames: Int, numBands: Int, isFloat: Boolean) {
    if (!loaded) return
    try {
      nativeProcess(buffer, numFrames, numBands, isFloat)
    } catch (t: Throwable) {
      Log.w("VoiceChangerDsp", "nativeProcess error: ${t.message}")
    }
  }

  fun reset() {
    if (!loaded) return
    try {
      nativeReset()
    } catch (t: Throwable) {
      Log.w("VoiceChangerDsp", "nativeReset error: ${t.message}")
    }
  }

  /**
   * Each of these binds to a symbol in gappey_voice_dsp. Calling one without the library throws
   * UnsatisfiedLinkError, which the loaded checks above avoid.
   */
  private external fun nativeInit(sampleRate: Int, channels: Int)
  private external fun nativeSetParams(pitchSemitones: Float, formantSemitones: Float)
  private external fun nativeSetSuperNoiseCancellation(enabled: Boolean)
  private external fun nativeSetVoiceChangerActive(active: Boolean)
  private external fun nativeProcess(
    buffer: ByteBuffer,
    numFrames: Int,
    numBands: Int,
    isFloat: Boolean
  )
  private external fun nativeReset()
}
