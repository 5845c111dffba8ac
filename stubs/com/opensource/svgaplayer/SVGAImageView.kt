// Stand-in for the SVGA player's image view, a renderer that can't run here: a video item shows as
// a plain coloured frame; startAnimation finishes after `loops` plays of PLAY_MS each (0 = endless)
// with onFinished on the main thread, and clears the image when clearsAfterStop.
package com.opensource.svgaplayer

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Handler
import android.os.Looper
import android.widget.ImageView

class SVGAImageView(context: Context) : ImageView(context) {
  var loops = 0
  var clearsAfterStop = true
  var callback: SVGACallback? = null
  var isAnimating = false
    private set

  private val handler = Handler(Looper.getMainLooper())
  private var videoItem: SVGAVideoEntity? = null
  private var played = 0

  private val tick = object : Runnable {
    override fun run() {
      played++
      if (loops > 0 && played >= loops) {
        isAnimating = false
        if (clearsAfterStop) setImageDrawable(null)
        callback?.onFinished()
      } else {
        callback?.onRepeat()
        handler.postDelayed(this, PLAY_MS)
      }
    }
  }

  fun setVideoItem(item: SVGAVideoEntity?) {
    videoItem = item
    setImageDrawable(item?.let { ColorDrawable(Color.MAGENTA) })
  }

  fun startAnimation() {
    if (videoItem == null) return
    handler.removeCallbacks(tick)
    if (drawable == null) setVideoItem(videoItem)
    isAnimating = true
    played = 0
    handler.postDelayed(tick, PLAY_MS)
  }

  fun stepToFrame(frame: Int, andPlay: Boolean) {
    if (andPlay) startAnimation() else callback?.onStep(frame, 0.0)
  }

  fun stopAnimation() = stopAnimation(clearsAfterStop)

  fun stopAnimation(clear: Boolean) {
    handler.removeCallbacks(tick)
    isAnimating = false
    if (clear) setImageDrawable(null)
  }

  companion object {
    const val PLAY_MS = 200L
  }
}
