package expo.modules.gappeypag

import android.content.Context
import android.net.Uri
import android.view.ViewGroup
import android.widget.LinearLayout
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.viewevent.EventDispatcher
import expo.modules.kotlin.views.ExpoView
import java.io.File
import java.util.concurrent.Executors
import org.libpag.PAGFile
import org.libpag.PAGView

// Background executor for decoding PAG files. Single thread, so queued loads run one at a time in
// submission order.
private val loadExecutor = Executors.newSingleThreadExecutor()

/**
 * Error codes sent through onError: -1 file missing, -2 decode returned null, -3 exception, -4 out
 * of memory.
 */
class GappeyPagView(context: Context, appContext: AppContext) : ExpoView(context, appContext) {
  // Volatile: safe to read from any thread without lock
  @Volatile
  private var isAttached = false

  @Volatile
  private var isReleased = false

  var src: String? = null

  var loop = false

  var autoPlay = true

  private val onStart by EventDispatcher()
  private val onComplete by EventDispatcher()
  private val onError by EventDispatcher()

  private var pagView: PAGView? = null

  // Track which source is currently displayed to avoid redundant reloads
  @Volatile
  private var playingSrc: String? = null

  // If the PAGView cannot be created, pagView stays null and applyProps does nothing.
  init {
    try {
      pagView = PAGView(context).also { pagView ->
        addView(pagView, LinearLayout.LayoutParams(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.MATCH_PARENT
        ))
        pagView.addListener(object : PAGView.PAGViewListener {
          override fun onAnimationStart(view: PAGView) {
            post {
              // Listener callbacks are posted to the UI thread and dropped once the view is
              // detached or released.
              if (!isAttached || isReleased) return@post
              try { onStart(mapOf()) } catch (_: Throwable) {}
            }
          }
          override fun onAnimationEnd(view: PAGView) {
            post {
              if (!isAttached || isReleased) return@post
              try {
                // loop is read when the animation ends, so a looping view never sends onComplete.
                if (!loop) {
                  onComplete(mapOf())
                }
              } catch (_: Throwable) {}
            }
          }
          override fun onAnimationCancel(view: PAGView) {}
          override fun onAnimationRepeat(view: PAGView) {}
          override fun onAnimationUpdate(view: PAGView) {}
        })
      }
    } catch (_: Throwable) {}
  }

  // The repeat count is applied on every call, so changing loop takes effect without reloading.
  fun applyProps() {
    val pag = pagView ?: return
    // Repeat count 0 plays endlessly
    try { pag.setRepeatCount(if (loop) 0 else 1) } catch (_: Throwable) {}

    val newSrc = src
    if (newSrc == playingSrc) return // same source, skip reload
    // Set before queuing the load, so older queued or running loads see a mismatch and discard
    // their result.
    playingSrc = newSrc

    // Stop the current animation before loading the new source
    try { if (pag.isPlaying) pag.stop() } catch (_: Throwable) {}
    // A null or empty src clears the composition and queues no load.
    if (newSrc.isNullOrEmpty()) {
      try { pag.composition = null } catch (_: Throwable) {}
      return
    }

    // Decode on background thread to avoid blocking UI thread
    loadExecutor.execute {
      try {
        // Guard: view may be detached or released while queued
        if (!isAttached || isReleased || playingSrc != newSrc) return@execute

        val file = File(Uri.parse(newSrc).path ?: newSrc)
        if (!file.exists()) {
          post {
            try { onError(mapOf("code" to -1, "message" to "PAG file not found: ${file.path}")) } catch (_: Throwable) {}
          }
          return@execute
        }

        // Gape files are read fully into memory and decrypted. Other files load directly from
        // their path.
        val composition = if (GapeDecryptor.isGapeFile(file)) {
          PAGFile.Load(GapeDecryptor.decrypt(file.readBytes()))
        } else {
          PAGFile.Load(file.absolutePath)
        }

        // Only update UI if source hasn't changed while decoding
        post {
          // Checked again on the UI thread because src may have changed during decoding.
          if (!isAttached || isReleased || playingSrc != newSrc) return@post
          if (composition == null) {
            try {
              onError(mapOf("code" to -2, "message" to "Failed to decode PAG file: ${file.path}"))
            } catch (_: Throwable) {}
          } else {
            try {
              pag.composition = composition
              pag.progress = 0.0
              if (autoPlay) pag.play()
            } catch (e: Throwable) {
              try {
                onError(mapOf("code" to -3, "message" to (e.message ?: "PAG load error")))
              } catch (_: Throwable) {}
            }
          }
        }
      } catch (e: OutOfMemoryError) {
        post {
          // Clearing playingSrc lets a later applyProps with the same src try again.
          if (playingSrc == newSrc) playingSrc = null
          try {
            onError(mapOf("code" to -4, "message" to "Not enough memory to load PAG: $newSrc"))
          } catch (_: Throwable) {}
        }
      } catch (e: Throwable) {
        post {
          try {
            onError(mapOf("code" to -3, "message" to (e.message ?: "PAG load error")))
          } catch (_: Throwable) {}
        }
      }
    }
  }

  // Use Android layout for the PAGView child
  override val shouldUseAndroidLayout = true

  override fun onAttachedToWindow() {
    super.onAttachedToWindow()
    isAttached = true
    isReleased = false
    // Reload the source unless it is already playing
    if (!src.isNullOrEmpty()) {
      // Keeps a playing animation. Otherwise it reloads; after release, playingSrc is null, so it
      // always reloads.
      if (playingSrc != null) {
        val pag = pagView
        if (pag == null || pag.isPlaying) return
      }
      playingSrc = null
      applyProps()
    }
  }

  override fun onDetachedFromWindow() {
    isAttached = false
    // Release all native resources to free memory while detached
    release()
    super.onDetachedFromWindow()
  }

  // Setting isReleased and clearing playingSrc makes pending loads and callbacks drop their
  // results.
  fun release() {
    isReleased = true
    playingSrc = null
    try { pagView?.stop() } catch (_: Throwable) {}
    try { pagView?.composition = null } catch (_: Throwable) {}
    try { pagView?.freeCache() } catch (_: Throwable) {}
  }
}
