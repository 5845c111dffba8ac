// Stand-in for the VAP player's AnimView, a renderer that can't run here. startPlay reads the head
// of the data (a container through its own read calls) on a worker thread (none while one runs): data that is not an MP4
// (no "ftyp" at byte 4) gets onFailed(ERROR_NOT_MP4); else onVideoConfigReady with a config that
// has no alpha or rgb rects, onVideoStart, and onVideoComplete after `loop` plays of PLAY_MS each.
package com.tencent.qgame.animplayer

import android.content.Context
import android.widget.FrameLayout
import com.tencent.qgame.animplayer.file.IFileContainer
import com.tencent.qgame.animplayer.inter.IAnimListener
import com.tencent.qgame.animplayer.util.ScaleType
import java.io.File

class AnimView(context: Context) : FrameLayout(context) {
  private var listener: IAnimListener? = null
  private var loop = 1
  @Volatile private var worker: Thread? = null

  fun setAnimListener(listener: IAnimListener?) {
    this.listener = listener
  }

  fun setLoop(count: Int) {
    loop = count
  }

  /** Nothing is rendered or heard here, so sound and scaling have nothing to act on. */
  fun setMute(mute: Boolean) {}

  fun setScaleType(type: ScaleType) {}

  fun isRunning() = worker != null

  fun startPlay(file: File) = play { file.inputStream().use { it.readNBytes(8) } }

  fun startPlay(container: IFileContainer) = play {
    container.startRandomRead()
    val head = ByteArray(8)
    val n = container.read(head, 0, 8)
    container.closeRandomRead()
    head.copyOf(maxOf(n, 0))
  }

  private fun play(readHead: () -> ByteArray) {
    if (isRunning()) return
    val thread = Thread({
      val l = listener
      try {
        val head = readHead()
        if (head.size < 8 || String(head, 4, 4, Charsets.US_ASCII) != "ftyp") {
          l?.onFailed(ERROR_NOT_MP4, "not an MP4 file")
          return@Thread
        }
        if (l?.onVideoConfigReady(AnimConfig()) == false) return@Thread
        l?.onVideoStart()
        for (i in 0 until loop) Thread.sleep(PLAY_MS)
        l?.onVideoComplete()
        l?.onVideoDestroy()
      } catch (_: InterruptedException) {
        l?.onVideoDestroy()
      } finally {
        if (worker === Thread.currentThread()) worker = null
      }
    }, "vap-player")
    worker = thread
    thread.start()
  }

  fun stopPlay() {
    worker?.interrupt()
    worker = null
  }

  companion object {
    const val ERROR_NOT_MP4 = 10001
    const val PLAY_MS = 200L
  }
}
