// Stand-in for LiveKit's audio processor interface: the pipeline initializes the processor with
// the capture rate and channel count, then hands it each buffer of numFrames samples per band.
package com.livekit.reactnative.audio.processing

import java.nio.ByteBuffer

interface AudioProcessorInterface {
  fun isEnabled(): Boolean

  fun getName(): String

  fun initializeAudioProcessing(sampleRateHz: Int, numChannels: Int)

  fun resetAudioProcessing(newRate: Int)

  fun processAudio(numBands: Int, numFrames: Int, buffer: ByteBuffer)
}
