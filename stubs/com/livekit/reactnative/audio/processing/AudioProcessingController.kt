// Stand-in for LiveKit's audio processing controller: the capture post-processor that the
// microphone pipeline runs each captured buffer through, unless bypassed.
package com.livekit.reactnative.audio.processing

class AudioProcessingController {
  var capturePostProcessor: AudioProcessorInterface? = null
  var bypassCapturePostProcessing = false
}
