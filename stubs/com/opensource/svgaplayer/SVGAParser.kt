// Stand-in for the SVGA player's parser, a renderer's part that can't be had here: data that is a
// zip (SVGA 1) or a zlib stream (SVGA 2) is unpacked and completes with an SVGAVideoEntity; any
// other data gets onError().
package com.opensource.svgaplayer

import android.content.Context
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.zip.Inflater
import java.util.zip.ZipInputStream

class SVGAVideoEntity internal constructor()

interface SVGACallback {
  fun onPause()
  fun onFinished()
  fun onRepeat()
  fun onStep(frame: Int, percentage: Double)
}

class SVGAParser private constructor() {
  interface ParseCompletion {
    fun onComplete(videoItem: SVGAVideoEntity)
    fun onError()
  }

  /** Nothing here reads the app's assets or cache, so the context is not needed. */
  fun init(context: Context) {}

  fun decodeFromInputStream(input: InputStream, cacheKey: String, callback: ParseCompletion?, closeInputStream: Boolean) {
    val bytes = try {
      input.readBytes()
    } finally {
      if (closeInputStream) input.close()
    }
    if (isZip(bytes) || isZlib(bytes)) callback?.onComplete(SVGAVideoEntity()) else callback?.onError()
  }

  private fun isZip(bytes: ByteArray): Boolean =
    runCatching { ZipInputStream(ByteArrayInputStream(bytes)).use { it.nextEntry != null } }.getOrDefault(false)

  private fun isZlib(bytes: ByteArray): Boolean {
    val inflater = Inflater()
    return try {
      inflater.setInput(bytes)
      val out = ByteArray(8192)
      while (!inflater.finished() && inflater.inflate(out) > 0) {}
      inflater.finished()
    } catch (_: Exception) {
      false
    } finally {
      inflater.end()
    }
  }

  companion object {
    private val shared = SVGAParser()

    @JvmStatic
    fun shareParser() = shared
  }
}
