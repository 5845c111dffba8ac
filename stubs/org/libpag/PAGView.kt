// Stand-in for libpag's PAGView, a renderer that can't run here: play() reports the start, then the
// end once the composition has played repeatCount times (0 = endless), on the main thread. Each
// play of a composition lasts PLAY_MS.
package org.libpag

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.view.View

class PAGView(context: Context) : View(context) {
  interface PAGViewListener {
    fun onAnimationStart(view: PAGView)
    fun onAnimationEnd(view: PAGView)
    fun onAnimationCancel(view: PAGView)
    fun onAnimationRepeat(view: PAGView)
    fun onAnimationUpdate(view: PAGView)
  }

  private val listeners = mutableListOf<PAGViewListener>()
  private val handler = Handler(Looper.getMainLooper())
  private var repeatCount = 1
  private var played = 0

  var composition: PAGComposition? = null
  var progress = 0.0
  var isPlaying = false
    private set

  private val tick = object : Runnable {
    override fun run() {
      played++
      if (repeatCount > 0 && played >= repeatCount) {
        isPlaying = false
        progress = 1.0
        listeners.forEach { it.onAnimationEnd(this@PAGView) }
      } else {
        listeners.forEach { it.onAnimationRepeat(this@PAGView) }
        handler.postDelayed(this, PLAY_MS)
      }
    }
  }

  fun addListener(listener: PAGViewListener) {
    listeners += listener
  }

  fun setRepeatCount(count: Int) {
    repeatCount = count
  }

  fun play() {
    if (composition == null || isPlaying) return
    isPlaying = true
    played = 0
    handler.post {
      listeners.forEach { it.onAnimationStart(this) }
      handler.postDelayed(tick, PLAY_MS)
    }
  }

  fun stop() {
    if (!isPlaying) return
    handler.removeCallbacksAndMessages(null)
    isPlaying = false
    listeners.forEach { it.onAnimationCancel(this) }
  }

  fun freeCache() {}

  companion object {
    const val PLAY_MS = 200L
  }
}
