/*
 * gappey_voice_dsp: the native side of expo.modules.gappeymusicmixer.VoiceChangerDsp. It works in
 * place on the first band of a capture buffer (numFrames samples at sampleRate / numBands, 16-bit
 * or float samples in the 16-bit range): noise suppression with speexdsp when on, then pitch and
 * formant shift with rubberband when the voice changer is on. The shifter's output is delayed by
 * its latency, with silence until it has output.
 */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>

#include <rubberband/rubberband-c.h>
#include <speex/speex_preprocess.h>

#define FIFO_SIZE 32768
/* Output starts once this much more than a block is waiting, so rubberband's bursts don't starve it. */
#define PRIME 1024

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static int sample_rate = 48000;
static int voice_changer_on = 0;
static int noise_cancel_on = 0;
static double pitch_scale = 1.0;
static double formant_scale = 1.0;

static RubberBandState shifter = NULL;
static SpeexPreprocessState *denoiser = NULL;
static int state_rate = 0;
static int denoiser_frames = 0;

static float fifo[FIFO_SIZE];
static int fifo_read = 0, fifo_count = 0, primed = 0;

static float *scratch = NULL;
static spx_int16_t *scratch16 = NULL;
static int scratch_size = 0;

static void clear_state(void) {
  if (shifter) rubberband_delete(shifter);
  if (denoiser) speex_preprocess_state_destroy(denoiser);
  shifter = NULL;
  denoiser = NULL;
  state_rate = 0;
  denoiser_frames = 0;
  fifo_read = fifo_count = primed = 0;
}

/* Makes the state for this rate and block size, anew when either changed. */
static void ensure_state(int rate, int frames) {
  if (state_rate != rate) {
    clear_state();
    state_rate = rate;
  }
  if (!shifter) {
    shifter = rubberband_new(rate, 1,
        RubberBandOptionProcessRealTime | RubberBandOptionEngineFiner | RubberBandOptionFormantPreserved,
        1.0, pitch_scale);
    rubberband_set_formant_scale(shifter, formant_scale);
  }
  if (denoiser_frames != frames) {
    if (denoiser) speex_preprocess_state_destroy(denoiser);
    denoiser = speex_preprocess_state_init(frames, rate);
    int on = 1;
    speex_preprocess_ctl(denoiser, SPEEX_PREPROCESS_SET_DENOISE, &on);
    denoiser_frames = frames;
  }
  if (scratch_size < frames) {
    scratch = realloc(scratch, sizeof(float) * frames);
    scratch16 = realloc(scratch16, sizeof(spx_int16_t) * frames);
    scratch_size = frames;
  }
}

static void shift(float *samples, int frames) {
  const float *in = samples;
  rubberband_process(shifter, &in, frames, 0);
  int available;
  while ((available = rubberband_available(shifter)) > 0 && fifo_count < FIFO_SIZE) {
    int end = (fifo_read + fifo_count) % FIFO_SIZE;
    int room = FIFO_SIZE - fifo_count;
    int take = available < room ? available : room;
    if (take > FIFO_SIZE - end) take = FIFO_SIZE - end;
    float *out = fifo + end;
    fifo_count += (int) rubberband_retrieve(shifter, &out, take);
  }
  if (fifo_count >= frames + PRIME) primed = 1;
  for (int i = 0; i < frames; i++) {
    if (primed && fifo_count > 0) {
      samples[i] = fifo[fifo_read];
      fifo_read = (fifo_read + 1) % FIFO_SIZE;
      fifo_count--;
    } else {
      samples[i] = 0.0f;
    }
  }
}

static float clamp16(float v) { return v < -32768.0f ? -32768.0f : (v > 32767.0f ? 32767.0f : v); }

#define JNI(name) Java_expo_modules_gappeymusicmixer_VoiceChangerDsp_##name

JNIEXPORT void JNICALL JNI(nativeInit)(JNIEnv *env, jobject self, jint rate, jint channels) {
  pthread_mutex_lock(&lock);
  clear_state();
  sample_rate = rate > 0 ? rate : 48000;
  pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL JNI(nativeSetParams)(JNIEnv *env, jobject self, jfloat pitch_semitones, jfloat formant_semitones) {
  pthread_mutex_lock(&lock);
  pitch_scale = pow(2.0, pitch_semitones / 12.0);
  formant_scale = pow(2.0, formant_semitones / 12.0);
  if (shifter) {
    rubberband_set_pitch_scale(shifter, pitch_scale);
    rubberband_set_formant_scale(shifter, formant_scale);
  }
  pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL JNI(nativeSetSuperNoiseCancellation)(JNIEnv *env, jobject self, jboolean enabled) {
  pthread_mutex_lock(&lock);
  noise_cancel_on = enabled;
  pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL JNI(nativeSetVoiceChangerActive)(JNIEnv *env, jobject self, jboolean active) {
  pthread_mutex_lock(&lock);
  voice_changer_on = active;
  pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL JNI(nativeReset)(JNIEnv *env, jobject self) {
  pthread_mutex_lock(&lock);
  clear_state();
  pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL JNI(nativeProcess)(JNIEnv *env, jobject self, jobject buffer, jint frames, jint bands, jboolean is_float) {
  void *data = (*env)->GetDirectBufferAddress(env, buffer);
  if (!data || frames <= 0 || (*env)->GetDirectBufferCapacity(env, buffer) < (jlong) frames * (is_float ? 4 : 2)) return;
  pthread_mutex_lock(&lock);
  if (noise_cancel_on || voice_changer_on) {
    ensure_state(sample_rate / (bands > 0 ? bands : 1), frames);
    float *f = is_float ? (float *) data : NULL;
    jshort *s = is_float ? NULL : (jshort *) data;
    for (int i = 0; i < frames; i++) scratch[i] = f ? clamp16(f[i]) : (float) s[i];
    if (noise_cancel_on) {
      for (int i = 0; i < frames; i++) scratch16[i] = (spx_int16_t) scratch[i];
      speex_preprocess_run(denoiser, scratch16);
      for (int i = 0; i < frames; i++) scratch[i] = scratch16[i];
    }
    if (voice_changer_on) {
      for (int i = 0; i < frames; i++) scratch[i] /= 32768.0f;
      shift(scratch, frames);
      for (int i = 0; i < frames; i++) scratch[i] = clamp16(scratch[i] * 32768.0f);
    }
    for (int i = 0; i < frames; i++) {
      if (f) f[i] = scratch[i]; else s[i] = (jshort) scratch[i];
    }
  }
  pthread_mutex_unlock(&lock);
}
