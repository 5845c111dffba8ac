/*
 * Drives the shared StreamMixer instance in two ways: through the GappeyMusicMixer calls that Host
 * runs, and through processAudio, fed by Host's mic or directly by block. The init clears the
 * capture post-processor and resets dropVoice and gain, because every test uses the same mixer
 * instance. Music is loaded by attaching, registering the WAV with the shadow media extractor
 * through host.media, loading it and waiting. initializeAudioProcessing sets the processing rate,
 * and playing mixes music into the first band of each block. Each test closes its Host afterwards.
 */
package host

import app.audio.streammixer.StreamMixer
import com.livekit.reactnative.LiveKitReactNative
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The music mixer's jobs through the module as the host calls it and the microphone's processAudio. */
@RunWith(RobolectricTestRunner::class)
class MusicMixerTest {
  private val lines = mutableListOf<String>()
  private val host = Host { lines += it }
  private val mixer = StreamMixer.instance

  init {
    LiveKitReactNative.audioProcessingController.capturePostProcessor = null
    run("GappeyMusicMixer.setDropVoice(false)", "GappeyMusicMixer.setGain(1)")
  }

  @After
  fun close() = host.close()

  private fun run(vararg script: String) = script.forEach(host::line)

  private fun wav(rate: Int, samples: ShortArray) =
    File.createTempFile("audio", ".wav").apply { deleteOnExit(); Wav.of(rate, samples).write(path) }.path

  private fun sine(rate: Int, ms: Int, hz: Int, amplitude: Int) =
    ShortArray(rate * ms / 1000) { (amplitude * Math.sin(2 * Math.PI * hz * it / rate)).toInt().toShort() }

  private fun mic(voice: String): ShortArray {
    val out = File.createTempFile("out", ".wav").apply { deleteOnExit() }.path
    run("""host.mic("$voice", "$out")""")
    return Wav.read(out).samples()
  }

  private fun call(function: String): String {
    run("GappeyMusicMixer.$function")
    // Returns the text after " -> ", the form in which Host prints a synchronous function's
    // result.
    return lines.last().substringAfter(" -> ")
  }

  /**
   * host.media must come first so the shadow extractor has a track for the file; the 300 ms wait
   * lets the load's background work run.
   */
  private fun load(music: String) = run("GappeyMusicMixer.attach()", """host.media("$music")""", """GappeyMusicMixer.load("$music")""", "host.wait(300)")

  /** A 10 ms block through processAudio, as the microphone hands it: float or 16-bit samples. */
  private fun block(voice: Float, frames: Int, bands: Int = 1, float: Boolean = true): FloatArray {
    // A direct buffer in native order with bands stored one after another, 4 bytes per float
    // sample or 2 per 16-bit sample.
    val buffer = ByteBuffer.allocateDirect(frames * bands * if (float) 4 else 2).order(ByteOrder.nativeOrder())
    for (i in 0 until frames * bands) if (float) buffer.putFloat(i * 4, voice) else buffer.putShort(i * 2, voice.toInt().toShort())
    mixer.processAudio(bands, frames, buffer)
    return FloatArray(frames * bands) { if (float) buffer.getFloat(it * 4) else buffer.getShort(it * 2).toFloat() }
  }

  private fun constantMusic(value: Int, rate: Int = 8000, seconds: Int = 1) {
    load(wav(rate, ShortArray(rate * seconds) { value.toShort() }))
    mixer.initializeAudioProcessing(rate, 1)
    run("GappeyMusicMixer.play()")
  }

  @Test
  fun attachRegistersTheMixerAndWithoutItTheVoicePassesUntouched() {
    val voice = sine(8000, 100, 200, 3000)
    run("GappeyMusicMixer.setDropVoice(true)")
    // Before attach no processor is registered, so even with dropVoice on, the voice comes back
    // unchanged. After attach, the voice is dropped, and with no music loaded the output is zeros.
    assertArrayEquals(voice, mic(wav(8000, voice)))
    assertEquals("true", call("attach()"))
    assertSame(mixer, LiveKitReactNative.audioProcessingController.capturePostProcessor)
    assertTrue(mic(wav(8000, voice)).all { it == 0.toShort() })
  }

  @Test
  fun playMixesTheMusicAtItsGainResampledAndTracksPosition() {
    val music = sine(8000, 1000, 440, 8000)
    val voice = sine(16000, 300, 220, 3000)
    val file = wav(8000, music)
    run("GappeyMusicMixer.attach()", """host.media("$file")""", """GappeyMusicMixer.load("$file")""")
    run("host.wait(300)", "GappeyMusicMixer.setGain(0.5)", "GappeyMusicMixer.play()")
    assertEquals(lines.toString(), "1000", call("getDurationMs()"))
    val out = mic(wav(16000, voice))
    for (i in out.indices) {
      // The voice runs at twice the music's rate. An even output index i takes music[i/2], and an
      // odd one takes the mean of its two neighbours, so output 3 expects the average of music[1]
      // and music[2].
      val m = if (i % 2 == 0) music[i / 2].toFloat() else (music[i / 2] + music[i / 2 + 1]) / 2f
      // A tolerance of 1.5 allows for rounding to 16-bit output.
      assertEquals(voice[i] + 0.5f * m, out[i].toFloat(), 1.5f)
    }
    // 300 ms of voice used up 300 ms of music.
    assertEquals(300.0, call("getPositionMs()").toDouble(), 0.01)
  }

  @Test
  fun pauseHoldsThePositionPlayGoesOnStopResetsAndSeekMovesIt() {
    // Longer than the decoder runs ahead, so that it is still there to take the seek.
    constantMusic(1000, rate = 48000, seconds = 5)
    val voice = wav(48000, ShortArray(4800) { 100 })
    // Each mic pass is 4800 samples at 48 kHz, which is 100 ms, so every playing pass moves the
    // position by 100.
    mic(voice)
    run("GappeyMusicMixer.pause()")
    assertTrue(mic(voice).all { it == 100.toShort() })
    assertEquals("100", call("getPositionMs()"))
    run("GappeyMusicMixer.play()")
    // While playing, music at 1000 is added to voice at 100, giving 1100; while paused, the voice
    // stays at 100.
    assertTrue(mic(voice).all { it == 1100.toShort() })
    assertEquals("200", call("getPositionMs()"))
    run("GappeyMusicMixer.seekTo(600)", "host.wait(100)")
    assertEquals("600", call("getPositionMs()"))
    run("GappeyMusicMixer.stop()")
    assertEquals("0", call("getPositionMs()"))
  }

  @Test
  fun aSeekAfterTheWholeTrackIsDecodedStillMovesIt() {
    constantMusic(1000)
    // One 10 ms block at 8 kHz, taken after the 300 ms load wait.
    block(0f, 80)
    run("GappeyMusicMixer.seekTo(700)", "host.wait(100)")
    assertEquals("700", call("getPositionMs()"))
  }

  @Test
  fun droppedVoiceLeavesTheMusicAlone() {
    constantMusic(1000)
    run("GappeyMusicMixer.setDropVoice(true)", "GappeyMusicMixer.setGain(0.25)")
    // Music at 1000 with gain 0.25 gives 250, with none of the sine voice left in it.
    assertTrue(mic(wav(8000, sine(8000, 100, 300, 5000))).all { it == 250.toShort() })
  }

  @Test
  fun theEndOfTheTrackFiresOnEndedOncePerPlayAndStops() {
    load(wav(8000, ShortArray(800) { 1000 }))
    mixer.initializeAudioProcessing(8000, 1)
    run("GappeyMusicMixer.play()")
    // The music lasts 800 samples and the voice 2400, so the samples from 1600 on come from the
    // voice alone.
    val out = mic(wav(8000, ShortArray(2400) { 10 }))
    assertEquals(1, lines.count { it == "event GappeyMusicMixer.onEnded {}" })
    assertTrue(out.copyOfRange(1600, 2400).all { it == 10.toShort() })
    run("GappeyMusicMixer.play()")
    block(0f, 80)
    assertEquals(2, lines.count { it == "event GappeyMusicMixer.onEnded {}" })
  }

  @Test
  fun aFileTheDeviceCannotDecodeGivesOnError() {
    // With no host.media, the shadow extractor has no track for this file.
    run("""GappeyMusicMixer.load("${wav(8000, ShortArray(10))}")""", "host.wait(200)")
    assertEquals("""event GappeyMusicMixer.onError {"message":"no audio track in file"}""", lines.last())
  }

  @Test
  fun sixteenBitAndFloatBuffersBothGetTheMusic() {
    constantMusic(1000)
    // Music at 1000 plus voice at 20, in both sample formats.
    assertTrue(block(20f, 80).all { it == 1020f })
    assertTrue(block(20f, 80, float = false).all { it == 1020f })
  }

  @Test
  fun anUnderrunKeepsThePositionAndTheVoice() {
    // No music is loaded, so play leaves the voice untouched and the position at 0.
    run("GappeyMusicMixer.stop()", "GappeyMusicMixer.play()")
    assertTrue(block(30f, 80).all { it == 30f })
    assertEquals("0", call("getPositionMs()"))
  }

  @Test
  fun onlyTheFirstBandGetsTheMusicAndDroppedVoiceSilencesTheOthers() {
    constantMusic(1000, rate = 16000)
    val bands = block(5f, 80, bands = 2)
    assertTrue(bands.copyOfRange(0, 80).all { it == 1005f } && bands.copyOfRange(80, 160).all { it == 5f })
    run("GappeyMusicMixer.setDropVoice(true)")
    val dropped = block(5f, 80, bands = 2)
    // With dropVoice on, the first band keeps only the music and the second band is silenced.
    assertTrue(dropped.copyOfRange(0, 80).all { it == 1000f } && dropped.copyOfRange(80, 160).all { it == 0f })
  }

  @Test
  fun gainIsClampedToZeroToOne() {
    constantMusic(1000)
    run("GappeyMusicMixer.setGain(3)")
    // Gain 3 is clamped to 1, leaving music at 1000; gain -2 is clamped to 0, giving silence.
    assertTrue(block(0f, 80).all { it == 1000f })
    run("GappeyMusicMixer.setGain(-2)")
    assertTrue(block(0f, 80).all { it == 0f })
  }
}
