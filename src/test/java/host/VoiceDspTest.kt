/*
 * Checks the voice changer and noise suppression by pushing synthetic audio through
 * StreamMixer.instance in 10 ms blocks, as the microphone does. Script lines through the host set
 * each effect's parameters and switch it on or off. pitch, centroid and rms measure only the
 * second half of the output, so the processing has half a second to settle first.
 */
package host

import app.audio.streammixer.StreamMixer
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Random
import kotlin.math.PI
import kotlin.math.abs
import kotlin.math.sin
import kotlin.math.sqrt
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The voice changer and noise suppression of gappey_voice_dsp, on the microphone's audio. */
@RunWith(RobolectricTestRunner::class)
class VoiceDspTest {
  private val lines = mutableListOf<String>()
  private val host = Host { lines += it }
  /**
   * Every helper relies on this rate. mic's blocks are rate / 100 = 160 frames, and the analysis
   * windows start at rate / 2.
   */
  private val rate = 16000

  @After
  fun close() {
    // Both effects are switched off before the host closes, so neither stays on for the next test.
    run("GappeyMusicMixer.setVoiceChangerActive(false)", "GappeyMusicMixer.setSuperNoiseCancellation(false)")
    host.close()
  }

  private fun run(vararg script: String) = script.forEach(host::line)

  /** A second of voice-like sound: 150 Hz with six overtones. */
  private val voice = FloatArray(rate) { i -> (1..7).sumOf { k -> 4000.0 / k * sin(2 * PI * 150 * k * i / rate) }.toFloat() }

  /** Feeds the samples to the registered mixer in 10 ms float blocks, as the microphone does. */
  private fun mic(samples: FloatArray): FloatArray {
    run("GappeyMusicMixer.attach()")
    StreamMixer.instance.initializeAudioProcessing(rate, 1)
    val frames = rate / 100
    // Four bytes per float in native order. Samples go in and come back out at offset i * 4.
    val buffer = ByteBuffer.allocateDirect(frames * 4).order(ByteOrder.nativeOrder())
    val out = FloatArray(samples.size)
    // Both inputs are rate samples long, exactly 100 blocks of 160, so start + i stays in range.
    for (start in samples.indices step frames) {
      for (i in 0 until frames) buffer.putFloat(i * 4, samples[start + i])
      // The mixer works on the buffer in place, so the loop below reads the processed samples back
      // from it.
      StreamMixer.instance.processAudio(1, frames, buffer)
      for (i in 0 until frames) out[start + i] = buffer.getFloat(i * 4)
    }
    return out
  }

  /** The fundamental of the second half, from its autocorrelation. */
  private fun pitch(x: FloatArray): Double {
    val seg = x.copyOfRange(rate / 2, rate / 2 + 4000)
    // Lags 16 to 265 cover 1000 Hz down to about 60 Hz. The lag with the largest autocorrelation
    // is the period, e.g. 16000 / 107 ≈ 150 Hz.
    val lag = (rate / 1000 until rate / 60).maxBy { lag -> (0 until seg.size - lag).sumOf { (seg[it] * seg[it + lag]).toDouble() } }
    return rate.toDouble() / lag
  }

  /** The spectral centroid of the second half. */
  private fun centroid(x: FloatArray): Double {
    // With 3200 samples, bin b sits at b * 16000 / 3200 = 5b Hz, so bins 1 to 799 span 5 to 3995
    // Hz.
    val seg = x.copyOfRange(rate / 2, rate / 2 + 3200)
    val magnitudes = (1 until 800).map { bin ->
      val w = 2 * PI * bin / seg.size
      val re = seg.indices.sumOf { seg[it] * Math.cos(w * it) }
      val im = seg.indices.sumOf { seg[it] * sin(w * it) }
      bin * rate.toDouble() / seg.size to sqrt(re * re + im * im)
    }
    return magnitudes.sumOf { it.first * it.second } / magnitudes.sumOf { it.second }
  }

  private fun rms(x: FloatArray) = sqrt(x.copyOfRange(rate / 2, rate).sumOf { it.toDouble() * it } / (rate / 2))

  @Test
  fun theVoiceChangerShiftsThePitchBySemitones() {
    run("GappeyMusicMixer.isVoiceChangerAvailable()")
    assertEquals("GappeyMusicMixer.isVoiceChangerAvailable -> true", lines.last())
    run("GappeyMusicMixer.setVoiceChangerParams(12, 0)", "GappeyMusicMixer.setVoiceChangerActive(true)")
    // 12 semitones is one octave, which doubles 150 Hz to about 300 Hz.
    assertEquals(300.0, pitch(mic(voice)), 10.0)
    run("GappeyMusicMixer.setVoiceChangerParams(0, 0)")
    assertEquals(150.0, pitch(mic(voice)), 5.0)
  }

  @Test
  fun aFormantShiftMovesTheEnvelopeAndNotThePitch() {
    run("GappeyMusicMixer.setVoiceChangerParams(0, 6)", "GappeyMusicMixer.setVoiceChangerActive(true)")
    val shifted = mic(voice)
    assertEquals(150.0, pitch(shifted), 5.0)
    assertTrue("${centroid(shifted)} ${centroid(voice)}", centroid(shifted) > 1.2 * centroid(voice))
  }

  @Test
  fun noiseSuppressionLowersSteadyNoiseAndOffLeavesItUntouched() {
    // A fixed seed gives the same noise on every run.
    val random = Random(1)
    val noise = FloatArray(rate) { (random.nextGaussian() * 2000).toFloat() }
    run("GappeyMusicMixer.setSuperNoiseCancellation(true)")
    assertTrue(rms(mic(noise)) < rms(noise) / 2)
    run("GappeyMusicMixer.setSuperNoiseCancellation(false)")
    // A tolerance of 0 means that with suppression off, every sample must pass through unchanged.
    assertArrayEquals(noise, mic(noise), 0f)
  }
}
