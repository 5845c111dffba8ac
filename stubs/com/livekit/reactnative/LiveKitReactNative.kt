// Stand-in for LiveKit's React Native SDK (livekit-react-native), whose audio pipeline captures the
// microphone on a phone: it holds the controller with which a capture post-processor registers.
// The microphone that calls the registered processor is the host's.
package com.livekit.reactnative

import com.livekit.reactnative.audio.processing.AudioProcessingController

object LiveKitReactNative {
  val audioProcessingController = AudioProcessingController()
}
