/*
 * Serves decrypted bytes from memory to the player two ways: sequential reads that advance one
 * shared cursor, and a MediaDataSource for MediaExtractor that reads by absolute position and
 * never touches that cursor.
 */
package expo.modules.gappeyvap

import android.media.MediaDataSource
import android.media.MediaExtractor
import com.tencent.qgame.animplayer.file.IFileContainer

/**
 * IFileContainer backed by already-decrypted in-memory bytes.
 */
class GappeyMemoryFileContainer(private val data: ByteArray) : IFileContainer {
  private var offset = 0

  override fun startRandomRead() {
    offset = 0
  }

  override fun read(b: ByteArray, off: Int, len: Int): Int {
    if (offset >= data.size) return -1
    // Copies at most what remains: with 10 bytes and the cursor at 8, a request for 4 returns 2,
    // and the next call returns -1.
    val actual = minOf(len, data.size - offset)
    System.arraycopy(data, offset, b, off, actual)
    offset += actual
    return actual
  }

  override fun skip(pos: Long) {
    // Clamped so the cursor never passes the end, which makes the next read return -1.
    offset = minOf(data.size, offset + pos.toInt())
  }

  override fun closeRandomRead() {
    offset = 0
  }

  override fun close() {
    // noop
  }

  override fun setDataSource(extractor: MediaExtractor) {
    extractor.setDataSource(object : MediaDataSource() {
      override fun close() {}

      override fun getSize(): Long = data.size.toLong()

      // Here offset is the buffer parameter, not the cursor field.
      override fun readAt(position: Long, buffer: ByteArray, offset: Int, size: Int): Int {
        if (position >= data.size) return -1
        val available = data.size - position.toInt()
        val bytesToRead = minOf(size, available)
        System.arraycopy(data, position.toInt(), buffer, offset, bytesToRead)
        return bytesToRead
      }
    })
  }
}
