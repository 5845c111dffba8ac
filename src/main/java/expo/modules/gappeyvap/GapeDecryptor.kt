package expo.modules.gappeyvap

import java.io.ByteArrayOutputStream
import java.io.File
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * .gape 解密：AES/GCM，支援單段（mode 0）與分塊（mode != 0）兩種格式。
 * 金鑰以 kid 經 [setKey] 註冊。
 *
 * 公開介面：[decrypt] [decryptFileToTemp] [isGapeFile] [setKey]。
 */
object GapeDecryptor {

  // kid -> raw AES key bytes. Written by setKey and read by the load thread.
  private val keys = ConcurrentHashMap<String, ByteArray>()

  /**
   * Two hex digits per byte, e.g. "0aff" -> [0x0a, 0xff]. An odd length makes s[i + 1] throw.
   */
  private fun hexToBytes(hex: String): ByteArray {
    val s = hex.trim()
    val out = ByteArray(s.length / 2)
    var i = 0
    while (i < s.length) {
      out[i / 2] =
        ((Character.digit(s[i], 16) shl 4) + Character.digit(s[i + 1], 16)).toByte()
      i += 2
    }
    return out
  }

  /** 以 hex 註冊 kid 對應的密鑰。 */
  fun setKey(kid: String, hex: String) {
    // Registering an existing kid replaces its key.
    keys[kid] = hexToBytes(hex)
  }

  /** Decrypts gape bytes. Non-gape input is returned as-is. */
  fun decrypt(data: ByteArray): ByteArray {
    // Guard against very-short/invalid buffers before slicing.
    if (data.size < 18) return data
    val magic = data.copyOfRange(0, 4)
    if (!magic.contentEquals("GAPE".toByteArray())) return data

    // Header: "GAPE", version byte, mode byte, kid length byte, kid bytes, then the mode-specific
    // body.
    val bf = ByteBuffer.wrap(data) // default big-endian
    bf.position(4)
    bf.get() // version byte, unused
    val mode = bf.get().toInt() and 0xff
    val kidLen = bf.get().toInt() and 0xff
    val kidBytes = ByteArray(kidLen).also { bf.get(it) }
    val kid = String(kidBytes)
    // An unregistered kid throws IllegalStateException.
    val keyBytes = keys[kid] ?: error("Missing key for kid: $kid")
    val key = SecretKeySpec(keyBytes, "AES")

    // mode 0 = single AES-GCM envelope; mode != 0 = chunked.
    if (mode == 0) {
      // Mode 0: 12-byte IV, then all remaining bytes go to GCM in one call.
      val iv = ByteArray(12).also { bf.get(it) }
      val tagAndPayload = ByteArray(data.size - bf.position()).also { bf.get(it) }
      return cipher(key, iv, tagAndPayload)
    }

    val chunkSize = bf.getInt() // field order is version, mode, chunk_size, chunk_count
    val chunkCount = bf.getInt()
    // Starting capacity is chunkCount * chunkSize, capped at the input size, with a minimum of 32.
    // E.g. 3 chunks of 1000 in a 2500-byte file gives 2500.
    val out = ByteArrayOutputStream(
      minOf(chunkCount.toLong() * chunkSize.coerceAtLeast(0), data.size.toLong()).toInt().coerceAtLeast(32),
    )
    for (i in 0 until chunkCount) {
      // Each chunk: 12-byte IV, 4-byte big-endian length, 16-byte tag, ciphertext. Truncated input
      // throws BufferUnderflowException.
      val iv = ByteArray(12).also { bf.get(it) }
      val clen = bf.getInt()
      val tag = ByteArray(16).also { bf.get(it) }
      val cipherText = ByteArray(clen).also { bf.get(it) }
      out.write(cipher(key, iv, cipherText + tag)) // Java GCM expects ciphertext||tag
    }
    return out.toByteArray()
  }

  /** Decrypt a gape file and write it to `gappey_vap_*` under cacheDir, returning the new file. */
  fun decryptFileToTemp(file: File, cacheDir: File): File {
    val decrypted = decrypt(file.readBytes())
    // The millisecond prefix keeps repeated decrypts of the same file name apart.
    val tmp = File(cacheDir, "gappey_vap_${System.currentTimeMillis()}_${file.name}")
    tmp.writeBytes(decrypted)
    return tmp
  }

  /** True iff the file starts with the "GAPE" magic header. */
  fun isGapeFile(file: File): Boolean {
    // 18 matches decrypt's minimum size.
    if (!file.exists() || file.length() < 18) return false
    val head = file.inputStream().use { s ->
      val b = ByteArray(4)
      // A short read returns false from isGapeFile, and `use` still closes the stream.
      if (s.read(b) != 4) return false
      b
    }
    return head.contentEquals("GAPE".toByteArray())
  }

  private fun cipher(key: SecretKeySpec, iv: ByteArray, data: ByteArray): ByteArray {
    val c = Cipher.getInstance("AES/GCM/NoPadding")
    // 128-bit tag. doFinal throws AEADBadTagException on a wrong key or altered data.
    c.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, iv))
    return c.doFinal(data)
  }
}
