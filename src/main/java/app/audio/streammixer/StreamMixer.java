/*
 * Decodes one audio track on a background thread into a shared mono 16-bit ring buffer, and acts
 * as a capture post-processor that mixes that music into each captured block, optionally after
 * voice effects or noise cancellation. The decode thread and the audio callback share static
 * volatile fields and one lock: writtenSamples counts every sample written, and playbackPosition
 * is a fractional read position in the same units. A generation counter, raised by startDecoding
 * and reset, stops an older decode thread and keeps it from writing. Seeks are posted as a pending
 * target that the decode thread applies. A normal sequence is attach, startDecoding, then play.
 */
package app.audio.streammixer;

import android.content.Context;
import android.media.AudioFormat;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.util.Log;

import com.livekit.reactnative.LiveKitReactNative;
import com.livekit.reactnative.audio.processing.AudioProcessingController;
import com.livekit.reactnative.audio.processing.AudioProcessorInterface;

import expo.modules.gappeymusicmixer.VoiceChangerDsp;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;

import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;

public final class StreamMixer implements AudioProcessorInterface {
   /**
    * Sole instance, since the constructor is private; every piece of state is static and is shared
    * by the decode thread and the audio callback.
    */
   public static final StreamMixer instance = new StreamMixer();
   /**
    * Ring capacity in mono samples. The decoder pauses once it is 192000 samples ahead of the read
    * position, which leaves 48000 samples of room for the buffer it writes after that check.
    */
   private static final int RING_SIZE = 240000;
   // Mono PCM ring buffer filled by the decode thread and read by the audio callback.
   private static final short[] ringBuffer = new short[RING_SIZE];
   /**
    * Guards ring writes, the two counters and the seek target; notifyAll on it wakes a decoder
    * waiting in its throttle loop.
    */
   private static final Object lock = new Object();
   /**
    * Total samples written for this track, also used modulo RING_SIZE as the write index; a seek
    * sets it to the target sample.
    */
   private static volatile long writtenSamples = 0L;
   /**
    * Fractional read position, so a non-integer rate ratio can build up across frames, for example
    * by 0.91875 per frame.
    */
   private static volatile double playbackPosition = 0.0;
   /**
    * Track length in source samples, or -1 while unknown.
    */
   private static volatile long durationSamples = -1L;
   /**
    * Rate of the decoded music, set by the decode thread from the track and output formats.
    */
   private static volatile int sampleRate = 48000;
   /**
    * Gain applied to the music only, kept within 0 to 1 by setVolume.
    */
   private static volatile float volume = 0.8F;
   /**
    * Called from the audio callback when the track ends; errorCallback is called from the decode
    * thread.
    */
   private static Function0 endCallback;
   private static Function1 errorCallback;
   private static volatile boolean playing = false;
   private static volatile boolean muted = false;
   /**
    * Makes the end callback fire once per play.
    */
   private static volatile boolean endNotified = false;
   /**
    * Set at decoder end of stream or on a decode failure; cleared by a seek, reset or new load.
    */
   private static volatile boolean decodeComplete = false;
   private static volatile int generation = 0;
   /**
    * null means no seek is pending. Only the decode thread consumes it, under the lock.
    */
   private static volatile Double seekTargetMs = null;
   private static volatile boolean noiseCancellationEnabled = false;
   private static volatile boolean effectEnabled = false;
   private static volatile float pitchSemitones;
   private static volatile float formantSemitones;
   /**
    * Makes the odd buffer size warning get logged once.
    */
   private static volatile boolean sizeWarned = false;
   /**
    * Rate given by the processing pipeline; processAudio divides it by the channel count to get
    * the device rate used for resampling.
    */
   private static volatile int processorSampleRate = 48000;

   private StreamMixer() {
   }

   /**
    * Registers as the capture post-processor if not already set, turns post-processing bypass off
    * and starts the DSP in mono at the last known processor rate; any throwable is logged and
    * gives false.
    */
   public final boolean attach() {
      try {
         AudioProcessingController controller = LiveKitReactNative.INSTANCE.getAudioProcessingController();
         if (controller.getCapturePostProcessor() != this) {
            controller.setCapturePostProcessor(this);
         }

         controller.setBypassCapturePostProcessing(false);
         VoiceChangerDsp.INSTANCE.init(processorSampleRate, 1);
         return true;
      } catch (Throwable t) {
         Log.w("GappeyMusicMixer", "attach failed: " + t.getMessage());
         return false;
      }
   }

   public final void setErrorCallback(Function1 callback) {
      errorCallback = callback;
   }

   /**
    * Clamps the gain, so 1.5 becomes 1.0 and -0.2 becomes 0.0.
    */
   public final void setVolume(float value) {
      volume = Math.max(0.0F, Math.min(1.0F, value));
   }

   public final void setEndCallback(Function0 callback) {
      endCallback = callback;
   }

   /**
    * Raising the generation first makes a running decode thread leave at its next check and drop
    * any buffer it is about to write. Unlike startDecoding, the duration and endNotified are left
    * as they are.
    */
   public final void reset() {
      ++generation;

      synchronized(lock) {
         playing = false;
         playbackPosition = 0.0;
         writtenSamples = 0L;
         decodeComplete = false;
         seekTargetMs = null;
         lock.notifyAll();
      }

   }

   /**
    * Clears all playback state, including the duration, and starts a decode thread tied to the new
    * generation; music is only mixed once play is called.
    */
   public final void startDecoding(Context ctx, String uri) {
      int gen = ++generation;

      synchronized(lock) {
         playing = false;
         playbackPosition = 0.0;
         writtenSamples = 0L;
         durationSamples = -1L;
         endNotified = false;
         decodeComplete = false;
         seekTargetMs = null;
         lock.notifyAll();
      }

      (new Thread(() -> decodeInBackground(ctx, uri, gen), "gappey-music-stream-decode")).start();
   }

   /**
    * Clearing endNotified lets the end be reported again, for example after seeking back once a
    * track has finished.
    */
   public final void play() {
      endNotified = false;
      playing = true;
   }

   /**
    * The position is kept, so a later play resumes from the same place.
    */
   public final void stop() {
      playing = false;
   }

   /**
    * While muted, processAudio zeroes the captured voice but still mixes music if playing.
    */
   public final void setMuted(boolean value) {
      muted = value;
   }

   /**
    * The DSP is reset only when both noise cancellation and the effect are off, so turning one off
    * leaves the other's state intact.
    */
   public final void setNoiseCancellationEnabled(boolean value) {
      noiseCancellationEnabled = value;
      VoiceChangerDsp.INSTANCE.setSuperNoiseCancellation(value);
      if (!value && !effectEnabled) {
         VoiceChangerDsp.INSTANCE.reset();
      }

   }

   public final void setEffectEnabled(boolean enabled) {
      effectEnabled = enabled;
      VoiceChangerDsp.INSTANCE.setVoiceChangerActive(enabled);
      if (!enabled && !noiseCancellationEnabled) {
         VoiceChangerDsp.INSTANCE.reset();
      }

   }

   public final void setEffectParams(float pitch, float formant) {
      pitchSemitones = pitch;
      formantSemitones = formant;
      VoiceChangerDsp.INSTANCE.setParams(pitch, formant);
   }

   /**
    * Runs on the decode thread until the generation changes or a failure occurs, feeding the
    * extractor into the codec and writing downmixed output to the ring; resources are released on
    * every exit.
    */
   private final void decodeAudio(Context ctx, String uri, int thisGen) {
      MediaExtractor extractor = null;
      MediaCodec codec = null;

      try {
         extractor = new MediaExtractor();
         extractor.setDataSource(ctx, Uri.parse(uri), null);
         int trackCount = extractor.getTrackCount();
         MediaFormat audioFormat = null;
         int audioTrack = -1;

         // The first track whose MIME type starts with audio/ is the one used.
         for(int i = 0; i < trackCount; ++i) {
            MediaFormat fmt = extractor.getTrackFormat(i);
            String mime = fmt.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("audio/")) {
               audioFormat = fmt;
               audioTrack = i;
               break;
            }
         }

         if (audioTrack < 0 || audioFormat == null) {
            throw new IllegalStateException("no audio track in file");
         }

         extractor.selectTrack(audioTrack);
         // This first estimate uses whatever rate is current, which may be left over from a
         // previous track; it is recomputed below once the rate is known.
         if (audioFormat.containsKey(MediaFormat.KEY_DURATION)) {
            durationSamples = (long)(audioFormat.getLong(MediaFormat.KEY_DURATION) / 1.0E6 * sampleRate);
         }

         codec = MediaCodec.createDecoderByType(audioFormat.getString(MediaFormat.KEY_MIME));
         codec.configure(audioFormat, null, null, 0);
         codec.start();
         // Two channels are assumed when the format does not give a count.
         int channels = 2;
         if (audioFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
            channels = audioFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
         }

         if (audioFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
            sampleRate = audioFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE);
         } else {
            sampleRate = 44100;
         }

         // Recomputed with the track's rate; for example, 180000000 microseconds at 44100 Hz gives
         // 7938000 samples.
         if (durationSamples > 0L) {
            durationSamples = (long)(audioFormat.getLong(MediaFormat.KEY_DURATION) / 1.0E6 * sampleRate);
         }

         MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
         boolean inputDone = false;
         boolean outputDone = false;
         // 16-bit PCM unless the decoder's output format says otherwise.
         int pcmEncoding = AudioFormat.ENCODING_PCM_16BIT;

         // After the end of stream the thread stays until reset or a new load, so that a later
         // seek can still be applied.
         while(generation == thisGen) {
            // Taking and clearing the target under the lock applies each posted seek once; only
            // the latest of several quick seeks is seen.
            Double target;
            synchronized(lock) {
               target = seekTargetMs;
               seekTargetMs = null;
            }

            if (target != null) {
               // Milliseconds are converted to microseconds, and the seek goes to the closest sync
               // frame. The flush drops queued buffers. Both counters then jump to the target,
               // which empties the backlog.
               extractor.seekTo((long)(target * 1000.0), MediaExtractor.SEEK_TO_CLOSEST_SYNC);
               codec.flush();
               // For example, 1500 ms at 48000 Hz gives 72000 samples.
               long targetSamples = (long)(target / 1000.0 * sampleRate);

               synchronized(lock) {
                  decodeComplete = false;
                  writtenSamples = targetSamples;
                  playbackPosition = targetSamples;
                  lock.notifyAll();
               }

               // Reading resumes even if end of stream had already been queued or decoded.
               inputDone = false;
               outputDone = false;
            }

            // Throttle decoding while the buffered backlog is full or the stream has ended.
            synchronized(lock) {
               // Waits while the stream has ended or the backlog is 192000 samples or more (4 s at
               // 48000 Hz). It is woken by seek, reset, a new load or the callback advancing, and
               // the 100 ms timeout makes it re-check regardless.
               while((outputDone || writtenSamples - (long)playbackPosition >= 192000L) && generation == thisGen && seekTargetMs == null) {
                  lock.wait(100L);
               }
            }

            // A new load or a reset during the wait ends this thread.
            if (generation != thisGen) {
               break;
            }

            if (!inputDone) {
               // With no free input buffer within 10 ms, this round only tries to drain output.
               int inIndex = codec.dequeueInputBuffer(10000L);
               if (inIndex >= 0) {
                  ByteBuffer inBuf = codec.getInputBuffer(inIndex);
                  int size = extractor.readSampleData(inBuf, 0);
                  // A negative size means no samples are left, so an empty end-of-stream buffer is
                  // queued.
                  if (size < 0) {
                     codec.queueInputBuffer(inIndex, 0, 0, 0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                     inputDone = true;
                  } else {
                     codec.queueInputBuffer(inIndex, 0, size, extractor.getSampleTime(), 0);
                     extractor.advance();
                  }
               }
            }

            int outIndex = codec.dequeueOutputBuffer(info, 10000L);
            // Channels, rate and encoding are taken from a changed output format.
            if (outIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
               MediaFormat outFmt = codec.getOutputFormat();
               if (outFmt.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                  channels = outFmt.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
               }

               if (outFmt.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                  sampleRate = outFmt.getInteger(MediaFormat.KEY_SAMPLE_RATE);
               }

               if (outFmt.containsKey(MediaFormat.KEY_PCM_ENCODING)) {
                  pcmEncoding = outFmt.getInteger(MediaFormat.KEY_PCM_ENCODING);
               }
            } else if (outIndex >= 0) {
               ByteBuffer outBuf = codec.getOutputBuffer(outIndex);
               if (info.size > 0) {
                  outBuf.position(info.offset);
                  outBuf.limit(info.offset + info.size);
                  ByteBuffer slice = outBuf.slice().order(ByteOrder.nativeOrder());
                  int safeChannels = Math.max(1, channels);
                  // Counts frames, not values; for example, 4096 bytes of stereo 16-bit PCM is
                  // 2048 shorts, or 1024 frames.
                  int sampleCount = pcmEncoding == AudioFormat.ENCODING_PCM_FLOAT ? slice.asFloatBuffer().remaining() / safeChannels : slice.asShortBuffer().remaining() / safeChannels;
                  if (sampleCount > 0) {
                     // Downmix all channels to mono 16-bit samples.
                     short[] arr = new short[sampleCount];
                     if (pcmEncoding == AudioFormat.ENCODING_PCM_FLOAT) {
                        FloatBuffer fb = slice.asFloatBuffer();

                        for(int frame = 0; frame < sampleCount; ++frame) {
                           float sum = 0.0F;

                           for(int ch = 0; ch < safeChannels; ++ch) {
                              sum += fb.get(frame * safeChannels + ch);
                           }

                           // Channels are averaged, clamped to -1..1 and scaled; left 0.6 and
                           // right 0.2 give 0.4, then 13106.
                           arr[frame] = (short)(Math.max(-1.0F, Math.min(1.0F, sum / safeChannels)) * 32767.0F);
                        }
                     } else {
                        ShortBuffer sb = slice.asShortBuffer();

                        for(int frame = 0; frame < sampleCount; ++frame) {
                           int sum = 0;

                           for(int ch = 0; ch < safeChannels; ++ch) {
                              // Summing into an int avoids short overflow; 30000 plus 30000 gives
                              // 60000, then 30000 after dividing by two.
                              sum += sb.get(frame * safeChannels + ch);
                           }

                           arr[frame] = (short)(sum / safeChannels);
                        }
                     }

                     synchronized(lock) {
                        // A thread from an older generation drops its buffer here instead of
                        // writing into the new track.
                        if (generation == thisGen) {
                           for(int n = 0; n < sampleCount; ++n) {
                              long samplePos = writtenSamples + n;
                              // The double modulo keeps the index in 0..RING_SIZE-1 even for a
                              // negative position.
                              int idx = (int)((samplePos % RING_SIZE + RING_SIZE) % RING_SIZE);
                              ringBuffer[idx] = arr[n];
                           }

                           writtenSamples += sampleCount;
                           lock.notifyAll();
                        }
                     }
                  }
               }

               // The buffer goes back to the codec before the flags are checked.
               codec.releaseOutputBuffer(outIndex, false);
               // Once set, outputDone keeps the thread in its throttle wait until a seek or a
               // generation change.
               if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                  outputDone = true;
                  if (generation == thisGen) {
                     decodeComplete = true;
                  }
               }
            }
         }
      } catch (Throwable t) {
         // On failure for the current generation, decodeComplete is set so duration and end
         // detection stop waiting, and the error callback gets the message or a default text.
         Log.w("GappeyMusicMixer", "decode failed: " + t.getMessage());
         if (generation == thisGen) {
            decodeComplete = true;
            Function1 cb = errorCallback;
            if (cb != null) {
               String message = t.getMessage();
               if (message == null) {
                  message = "decode failed";
               }

               cb.invoke(message);
            }
         }
      } finally {
         // Each release is wrapped on its own, so one failing call does not skip the rest.
         if (codec != null) {
            try {
               codec.stop();
            } catch (Throwable ignored) {
            }

            try {
               codec.release();
            } catch (Throwable ignored) {
            }
         }

         if (extractor != null) {
            try {
               extractor.release();
            } catch (Throwable ignored) {
            }
         }

      }

   }

   @Override
   public void initializeAudioProcessing(int sampleRate, int channels) {
      // Stores the rate used to derive the device rate and starts the DSP with the given channel
      // count.
      processorSampleRate = sampleRate;
      VoiceChangerDsp.INSTANCE.init(sampleRate, channels);
   }

   @Override
   public void resetAudioProcessing(int sampleRate) {
      processorSampleRate = sampleRate;
      // Same as initialization but with the DSP in mono.
      VoiceChangerDsp.INSTANCE.init(sampleRate, 1);
   }

   @Override
   public boolean isEnabled() {
      // Reports enabled in every case; processAudio itself leaves the buffer alone when nothing is
      // active.
      return true;
   }

   @Override
   public String getName() {
      return "GappeyMusicMixer";
   }

   // Applies the voice effects to the captured audio and mixes the decoded music into it.
   @Override
   public void processAudio(int numBands, int frameCount, ByteBuffer buf) {
      // The flags are read once, so the whole block uses one consistent set of values.
      boolean isPlaying = playing;
      boolean isMuted = muted;
      boolean applyEffect = effectEnabled;
      boolean applyNoiseCancellation = noiseCancellationEnabled;
      if (isPlaying || isMuted || applyEffect || applyNoiseCancellation) {
         ByteOrder nativeOrder = ByteOrder.nativeOrder();
         int capacity = buf.capacity();
         int channels = Math.max(1, numBands);
         // If the buffer cannot hold every band at 16 bits, only one band is handled.
         if (channels <= 1 || capacity < frameCount * channels * 2) {
            channels = 1;
         }

         int totalSamples = frameCount * channels;
         // The format is inferred from capacity, with float checked first; 480 mono frames in 1920
         // bytes are float, in 960 bytes short.
         boolean isFloat = capacity >= totalSamples * 4;
         boolean isShort = !isFloat && capacity >= totalSamples * 2;
         if (!isFloat && !isShort) {
            if (!sizeWarned) {
               sizeWarned = true;
               Log.w("GappeyMusicMixer", "unexpected buffer size " + capacity + " for " + frameCount + " frames x " + channels + " bands");
            }

         } else {
            if (applyEffect || applyNoiseCancellation) {
               // The DSP is skipped while muted because the dry signal is zeroed below anyway.
               if (!isMuted) {
                  VoiceChangerDsp.INSTANCE.process(buf, frameCount, channels, isFloat);
               }
            }

            if (isPlaying || isMuted) {
               float gain = volume;
               // For example, 48000 Hz mono with 44100 Hz music gives ratio 0.91875 and intRatio 1
               // (interpolation), while 96000 Hz music gives ratio 2 and an average of 2 samples.
               int deviceRate = Math.max(1, processorSampleRate / channels);
               double ratio = (double)sampleRate / deviceRate;
               int intRatio = Math.max(1, (int)(0.5 + ratio));
               double pos = playbackPosition;
               double blockStart = pos;
               FloatBuffer fb = isFloat ? buf.duplicate().order(nativeOrder).asFloatBuffer() : null;
               ShortBuffer sb = isShort ? buf.duplicate().order(nativeOrder).asShortBuffer() : null;
               // When muted, bands past the first are zeroed; the loop below mixes only the first
               // frameCount values.
               if (isMuted && channels > 1) {
                  for(int n = frameCount; n < totalSamples; ++n) {
                     if (isFloat) {
                        fb.put(n, 0.0F);
                     } else {
                        sb.put(n, (short)0);
                     }
                  }
               }

               // Only a playing block can move the saved position, and any underrun frame clears
               // this flag.
               boolean noUnderrun = isPlaying;

               for(int i = 0; i < frameCount; ++i) {
                  float dry;
                  if (isFloat) {
                     dry = fb.get(i);
                  } else {
                     dry = sb.get(i);
                  }

                  if (isMuted) {
                     dry = 0.0F;
                  }

                  float wet = 0.0F;
                  if (isPlaying) {
                     long written = writtenSamples;
                     long idx = (long)pos;
                     // Needs more than intRatio + 1 decoded samples ahead. Otherwise this frame
                     // gets no music and, unless decoding is complete and the track is simply
                     // over, the block is marked as underrun.
                     if ((int)(written - idx) > intRatio + 1) {
                        // With pos 10.25, sample 10 gets weight 0.75 and sample 11 weight 0.25 in
                        // the interpolation below.
                        float frac = (float)(pos - idx);
                        int lo = ringBuffer[(int)((idx % RING_SIZE + RING_SIZE) % RING_SIZE)];
                        int hi = ringBuffer[(int)(((1L + idx) % RING_SIZE + RING_SIZE) % RING_SIZE)];
                        if (intRatio > 1) {
                           // Average the source samples when downsampling by an integer-ish ratio.
                           float sum = 0.0F;
                           int count = 0;

                           // Averages up to intRatio samples from idx, stopping at the last
                           // written sample.
                           for(int j = 0; j < intRatio; ++j) {
                              long samplePos = j + idx;
                              if (writtenSamples - samplePos <= 0L) {
                                 break;
                              }

                              sum += ringBuffer[(int)((samplePos % RING_SIZE + RING_SIZE) % RING_SIZE)];
                              ++count;
                           }

                           wet = (count > 0 ? sum / count : 0.0F) * gain;
                        } else {
                           wet = (lo * (1.0F - frac) + hi * frac) * gain;
                        }

                        // The read position only moves on frames that received music.
                        pos += ratio;
                     } else if (!decodeComplete) {
                        noUnderrun = false;
                     }
                  }

                  // The clamp is to the 16-bit range in both formats, so voice and music are
                  // summed on that scale; the short cast below truncates.
                  float mixed = Math.max(-32768.0F, Math.min(32767.0F, dry + wet));
                  if (isFloat) {
                     fb.put(i, mixed);
                  } else {
                     sb.put(i, (short)mixed);
                  }
               }

               // On any underrun the position is not saved, so the next block starts from the same
               // place. A seek or reset applied while this block was mixed keeps its position. The
               // notify wakes a decoder waiting for space.
               if (isPlaying && noUnderrun) {
                  synchronized(lock) {
                     if (playbackPosition == blockStart) {
                        playbackPosition = pos;
                     }

                     lock.notifyAll();
                  }
               }

               // The track ends when the known duration is reached, or when decoding has finished
               // and fewer written samples are left than a frame needs.
               boolean atEnd = durationSamples > 0L && playbackPosition >= durationSamples || decodeComplete && writtenSamples - (long)playbackPosition <= intRatio + 1 && writtenSamples > 0L;
               // Clearing playing stops mixing in later blocks; the end callback runs on the audio
               // callback thread.
               if (isPlaying && atEnd && !endNotified) {
                  endNotified = true;
                  playing = false;
                  Function0 callback = endCallback;
                  if (callback != null) {
                     callback.invoke();
                  }
               }

            }
         }
      }
   }

   public final double getPlaybackPositionMs() {
      // For example, 96000 samples at 48000 Hz gives 2000 ms; the max guards against a zero rate.
      return playbackPosition / Math.max(1, sampleRate) * 1000.0;
   }

   // Track duration in milliseconds, or -1 while it is still unknown.
   public final double getDurationMs() {
      double seconds;
      if (durationSamples > 0L) {
         seconds = (double)durationSamples / Math.max(1, sampleRate);
      } else {
         // Without a known duration, the written sample count is used only after decoding has
         // finished.
         if (!decodeComplete) {
            return -1.0;
         }

         seconds = (double)writtenSamples / Math.max(1, sampleRate);
      }

      return seconds * 1000.0;
   }

   /**
    * Negative targets become 0. The notify wakes a decoder in its throttle wait, which leaves the
    * wait once a target is pending.
    */
   public final void seek(double positionMs) {
      synchronized(lock) {
         seekTargetMs = Math.max(0.0, positionMs);
         lock.notifyAll();
      }

   }

   private static final void decodeInBackground(Context ctx, String uri, int thisGen) {
      // The decoder receives the application context taken from the given context.
      instance.decodeAudio(ctx.getApplicationContext(), uri, thisGen);
   }
}
