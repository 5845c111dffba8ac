// 16-bit PCM WAV files for the example host's microphone and media decoder.
package host

import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Holds little-endian 16-bit PCM, with channels as the count of interleaved channels and rate in
 * samples per second per channel.
 */
class Wav(val rate: Int, val channels: Int, val pcm: ByteArray) {
  /** The first channel's samples. */
  fun samples(): ShortArray {
    val shorts = ByteBuffer.wrap(pcm).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
    // Takes every channels-th short from index 0, so 8 stereo bytes give 4 shorts and return
    // shorts 0 and 2.
    return ShortArray(shorts.remaining() / channels) { shorts.get(it * channels) }
  }

  fun write(path: String) {
    // Writes the 44-byte header: the RIFF size is 36 plus the data size, the byte rate is rate
    // times channels times 2, and the block align is channels times 2.
    val header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN)
      .put("RIFF".toByteArray()).putInt(36 + pcm.size).put("WAVEfmt ".toByteArray())
      .putInt(16).putShort(1).putShort(channels.toShort()).putInt(rate).putInt(rate * channels * 2)
      .putShort((channels * 2).toShort()).putShort(16).put("data".toByteArray()).putInt(pcm.size)
    File(path).writeBytes(header.array() + pcm)
  }

  companion object {
    fun of(rate: Int, samples: ShortArray): Wav {
      val pcm = ByteBuffer.allocate(samples.size * 2).order(ByteOrder.LITTLE_ENDIAN)
      samples.forEach { pcm.putShort(it) }
      return Wav(rate, 1, pcm.array())
    }

    fun read(path: String): Wav {
      val bytes = File(path).readBytes()
      val b = ByteBuffer.wrap(bytes).order(ByteOrder.LITTLE_ENDIAN)
      // Starts after the 12-byte RIFF and WAVE header; a data chunk that comes before fmt is read
      // with rate 0 and one channel.
      var pos = 12
      var rate = 0
      var channels = 1
      while (pos + 8 <= bytes.size) {
        val id = String(bytes, pos, 4)
        val size = b.getInt(pos + 4)
        if (id == "fmt ") {
          channels = b.getShort(pos + 10).toInt()
          rate = b.getInt(pos + 12)
        } else if (id == "data") {
          // The data is cut off at the end of the file when its declared size runs past it.
          return Wav(rate, channels, bytes.copyOfRange(pos + 8, minOf(bytes.size, pos + 8 + size)))
        }
        // Chunks are padded to an even length, so an odd size skips one extra byte.
        pos += 8 + size + (size and 1)
      }
      throw IllegalArgumentException("no data in $path")
    }
  }
}
