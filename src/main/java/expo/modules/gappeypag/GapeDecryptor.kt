package expo.modules.gappeypag

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

object GapeDecryptor {
  /**
   * Keys are looked up by the kid string stored in each file header. Written by setKey and read by
   * the load thread.
   */
  private val keys = ConcurrentHashMap<String, ByteArray>()

  fun setKey(kid: String, hex: String) {
    keys[kid] = hexToBytes(hex)
  }

  /**
   * Each pair of hex characters makes one byte, so "0aff" becomes [0x0a, 0xff].
   */
  private fun hexToBytes(hex: String): ByteArray {
    val trimmed = hex.trim()
    val len = trimmed.length
    val data = ByteArray(len / 2)
    var i = 0
    while (i < len) {
      data[i / 2] = ((Character.digit(trimmed[i], 16) shl 4) + Character.digit(trimmed[i + 1], 16)).toByte()
      i += 2
    }
    return data
  }

  /**
   * Input under 18 bytes or without the GAPE magic comes back unchanged. The header is: 4-byte
   * magic, 1 skipped byte, mode, kid length, kid.
   */
  fun decrypt(data: ByteArray): ByteArray {
    if (data.size < 18) return data
    val magic = data.copyOfRange(0, 4)
    if (!magic.contentEquals("GAPE".toByteArray(Charsets.UTF_8))) return data

    val bb = ByteBuffer.wrap(data)
    bb.position(4)
    bb.get() // skipped

    val mode = bb.get().toInt() and 0xFF
    val kidLen = bb.get().toInt() and 0xFF
    val kidBytes = ByteArray(kidLen)
    bb.get(kidBytes)
    val kid = String(kidBytes, Charsets.UTF_8)

    // An unknown kid throws rather than returning the encrypted bytes.
    val keyBytes = keys[kid] ?: throw IllegalStateException("Missing key for kid: $kid")
    val keySpec = SecretKeySpec(keyBytes, "AES")

    // Mode 0: a 12-byte nonce, then everything left is ciphertext with its 128-bit tag at the end.
    if (mode == 0) {
      val nonce = ByteArray(12)
      bb.get(nonce)
      val ct = ByteArray(data.size - bb.position())
      bb.get(ct)

      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      cipher.init(Cipher.DECRYPT_MODE, keySpec, GCMParameterSpec(128, nonce))
      return cipher.doFinal(ct)
    }
    // Other modes: two big-endian ints, then chunkCount chunks. Each chunk is a 12-byte nonce, a
    // length, a 16-byte tag and the ciphertext.
    val chunkSize = bb.int
    val chunkCount = bb.int
    // The capacity is only a sizing hint: the smaller of chunkCount*chunkSize and the input size,
    // but at least 32.
    val out = ByteArrayOutputStream(
      minOf(chunkCount.toLong() * chunkSize.coerceAtLeast(0), data.size.toLong()).toInt().coerceAtLeast(32)
    )

    repeat(chunkCount) {
      val nonce = ByteArray(12)
      bb.get(nonce)
      val ctLen = bb.int
      val tag = ByteArray(16)
      bb.get(tag)
      val ctOnly = ByteArray(ctLen)
      bb.get(ctOnly)

      // Cipher expects the tag after the ciphertext, so a 100-byte chunk becomes 116 bytes and
      // decrypts to 100.
      val ctAndTag = ByteArray(ctLen + 16)
      System.arraycopy(ctOnly, 0, ctAndTag, 0, ctLen)
      System.arraycopy(tag, 0, ctAndTag, ctLen, 16)

      val cipher = Cipher.getInstance("AES/GCM/NoPadding")
      cipher.init(Cipher.DECRYPT_MODE, keySpec, GCMParameterSpec(128, nonce))
      out.write(cipher.doFinal(ctAndTag))
    }
    return out.toByteArray()
  }

  fun decryptFileToTemp(file: File, cacheDir: File): File {
    val decrypted = decrypt(file.readBytes())
    // The timestamp in the name keeps repeated decrypts of the same file from overwriting each
    // other.
    val out = File(cacheDir, "gappey_vap_${System.currentTimeMillis()}_${file.name}")
    out.writeBytes(decrypted)
    return out
  }

  fun isGapeFile(file: File): Boolean {
    // Uses the same 18-byte minimum as decrypt and reads only the first 4 bytes.
    if (!file.exists() || file.length() < 18) return false
    return file.inputStream().use { input ->
      val header = ByteArray(4)
      if (input.read(header) != 4) return false
      header.contentEquals("GAPE".toByteArray(Charsets.UTF_8))
    }
  }
}
