// Stand-in for the VAP player's file container: the player reads an animation through it.
package com.tencent.qgame.animplayer.file

import android.media.MediaExtractor

interface IFileContainer {
  fun setDataSource(extractor: MediaExtractor)
  fun startRandomRead()
  fun read(b: ByteArray, off: Int, len: Int): Int
  fun skip(pos: Long)
  fun closeRandomRead()
  fun close()
}
