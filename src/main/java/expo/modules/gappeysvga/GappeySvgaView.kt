package expo.modules.gappeysvga

import android.content.Context
import android.net.Uri
import android.widget.LinearLayout
import com.opensource.svgaplayer.SVGACallback
import com.opensource.svgaplayer.SVGAImageView
import com.opensource.svgaplayer.SVGAParser
import com.opensource.svgaplayer.SVGAVideoEntity
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.views.ExpoView
import expo.modules.kotlin.viewevent.EventDispatcher
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.util.concurrent.Executors

// Single background thread shared by all views for SVGA loads.
private val loadExecutor = Executors.newSingleThreadExecutor()

/**
 * Embeds a com.opensource.svgaplayer.SVGAImageView and manages start/stop and the
 * async decode. The `src` / `loop` / `clearsAfterStop` / `autoPlay` setters only
 * record values and `applyProps()` reconciles the view.
 *
 * The decode runs on a background thread and its completion is posted back to the
 * view. Every async callback re-checks identity ("is the current decode still
 * `src`? is the view still attached and not released?") so a stale completion
 * never touches `imageView` after a re-config or after the view detaches.
 */
class GappeySvgaView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  private val onStart by EventDispatcher()
  private val onComplete by EventDispatcher()
  private val onError by EventDispatcher()

  // Lets Android measure and lay out the MATCH_PARENT child so it fills this view.
  override val shouldUseAndroidLayout = true

  // The one animating image view — created once, added to THIS view.
  private val imageView = SVGAImageView(context).also {
    addView(it, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT))
  }

  // @Volatile: written on the main thread (setters / lifecycle), read on the load
  // worker thread. A stale worker-thread read just fails the source-identity
  // check and the completion is dropped.
  @Volatile
  private var isAttached = false

  @Volatile
  private var isReleased = false
  var src: String? = null
  var loop: Boolean = false
  var clearsAfterStop: Boolean = false
  var autoPlay: Boolean = true

  // Live (claimed), possibly still in-flight decode's source — identity-checked by
  // the async callback; set on the main thread before the decode is submitted.
  @Volatile
  private var playingSrc: String? = null

  init {
    imageView.callback = object : SVGACallback {
      // Playback finished — emit onComplete only when not looping.
      override fun onFinished() {
        // Posted so onComplete fires on the main thread, after the attach/release check. A finish
        // that arrives after detach is dropped.
        post {
          if (!isAttached || isReleased) {
            return@post
          }
          try {
            // `loop` is read when the post runs, not when playback started.
            if (!loop) {
              onComplete(emptyMap())
            }
          } catch (_: Throwable) {
            // ignore
          }
        }
      }

      override fun onPause() { // no-op
      }

      override fun onRepeat() { // no-op
      }

      override fun onStep(frame: Int, percentage: Double) { // no-op
      }
    }
  }

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    isAttached = true
    // Reattaching clears the released flag, or every later load would be dropped at its liveness
    // check.
    isReleased = false
    // (Re)apply the supplied src so a load dropped while detached runs again,
    // unless playback is already running.
    if (!src.isNullOrEmpty()) {
      // A non-null playingSrc while not animating means a paused or in-flight load. Clearing it
      // stops applyProps from returning early for the same src, so the decode runs again.
      if (playingSrc == null || !imageView.isAnimating) {
        playingSrc = null
        applyProps()
      }
    }
  }

  override fun onDetachedFromWindow() {
    isAttached = false
    release()
    super.onDetachedFromWindow()
  }

  // Stop playback and drop the drawable; pending loads are invalidated.
  fun release() {
    isReleased = true
    // Nulling the claim makes every in-flight decode fail its `playingSrc != requestedSrc` check, so
    // its result is discarded.
    playingSrc = null
    try {
      if (imageView.isAnimating) {
        imageView.stopAnimation(true)
      }
    } catch (_: Throwable) {
      // ignore
    }
    try {
      imageView.setImageDrawable(null)
    } catch (_: Throwable) {
      // ignore
    }
  }

  // Converge the view to the intended state. Configure loops / clearsAfterStop
  // unconditionally, and re-run the decode only when `src` changes.
  fun applyProps() {
    runCatching {
      // 0 when looping and 1 for a single pass; onComplete is emitted only in the single-pass
      // case.
      imageView.loops = if (loop) 0 else 1
      imageView.clearsAfterStop = clearsAfterStop
    }

    val requestedSrc = src
    // null equals null, so an unset src with nothing claimed does nothing. An empty string still
    // differs from null and clears the drawable.
    if (requestedSrc == playingSrc) {
      // Nothing changed.
      return
    }
    // Claimed on the main thread before submitting, so the worker's identity check already sees
    // this src.
    playingSrc = requestedSrc
    runCatching {
      if (imageView.isAnimating) {
        imageView.stopAnimation()
      }
    }

    if (requestedSrc.isNullOrEmpty()) {
      // Null or empty src: no decode, just blank the frame. The claim stays at that value.
      runCatching { imageView.setImageDrawable(null) }
      return
    }

    loadExecutor.execute {
      try {
        // Guard BEFORE decoding so a detached/released or superseded source spawns
        // no share-parser resources.
        if (!isAttached || isReleased || playingSrc != requestedSrc) {
          return@execute
        }

        val file = File(Uri.parse(requestedSrc).path ?: requestedSrc)
        if (!file.exists()) {
          post {
            try {
              // Error codes: -1 missing file, -2 decode failure, -3 other load or start exception,
              // -4 out of memory.
              onError(mapOf("code" to -1, "message" to "SVGA file not found: ${file.path}"))
            } catch (_: Throwable) {
              // ignore
            }
          }
          return@execute
        }

        SVGAParser.shareParser().init(context)
        // SVGA player 資源版（.gape 加密 SVGA）解密流水線，解析前置；在此不碰主執行緒。
        val jsonStream: InputStream = if (GapeDecryptor.isGapeFile(file)) {
          ByteArrayInputStream(GapeDecryptor.decrypt(file.readBytes()))
        } else {
          FileInputStream(file)
        }
        SVGAParser.shareParser().decodeFromInputStream(
          jsonStream,
          file.absolutePath,
          object : SVGAParser.ParseCompletion {
            override fun onComplete(videoItem: SVGAVideoEntity) {
              // Marshal back to main, and re-check liveness — the view may have
              // detached/released, or src may have moved on during decode.
              post {
                if (!isAttached || isReleased || playingSrc != requestedSrc) {
                  return@post
                }
                try {
                  imageView.setVideoItem(videoItem)
                  if (!autoPlay) {
                    // Render frame 0 but stay paused.
                    imageView.stepToFrame(0, false)
                    return@post
                  }
                  // 正式發出 onStart
                  try { onStart(emptyMap()) } catch (_: Throwable) {}
                  imageView.startAnimation()
                } catch (e: Throwable) {
                  try {
                    this@GappeySvgaView.onError(
                      mapOf(
                        "code" to -3,
                        "message" to (e.message ?: "SVGA animation start error"),
                      ),
                    )
                  } catch (_: Throwable) {
                    // ignore
                  }
                }
              }
            }

            override fun onError() {
              post {
                try {
                  this@GappeySvgaView.onError(mapOf("code" to -2, "message" to "Failed to decode SVGA: ${file.path}"))
                } catch (_: Throwable) {
                  // ignore
                }
              }
            }
          },
          true,
        )
      } catch (_: OutOfMemoryError) {
        // A huge frame image can OOM the decoder mid-load. Drop the claim so a
        // subsequent retry of the same src isn't identity-short-circuited away,
        // then signal instead of crashing the whole app.
        post {
          // Only drop the claim if it is still this load's. A src claimed since then must keep its
          // claim.
          if (playingSrc == requestedSrc) {
            playingSrc = null
          }
          try {
            onError(mapOf("code" to -4, "message" to "Not enough memory to load SVGA: $requestedSrc"))
          } catch (_: Throwable) {
            // ignore
          }
        }
      } catch (e: Throwable) {
        post {
          // As above: the claim is dropped so the same src can be loaded again, for example once its
          // key is registered.
          if (playingSrc == requestedSrc) {
            playingSrc = null
          }
          try {
            onError(
              mapOf(
                "code" to -3,
                "message" to (e.message ?: "SVGA load error"),
              ),
            )
          } catch (_: Throwable) {
            // ignore
          }
        }
      }
    }
  }
}
