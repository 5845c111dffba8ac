/*
 * Builds GAPE files for the tests. A header holds the GAPE magic, a byte 1, the mode, and the
 * kid's length and bytes. A mode 0 body is a random 12-byte nonce followed by AES-GCM ciphertext
 * ending in its 16-byte tag, under a random 128-bit key.
 */
package host

import java.security.SecureRandom
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** Makes GAPE files (mode 0) with the tests' own keys. */
object GapeFiles {
  private val random = SecureRandom()

  fun key() = ByteArray(16).also(random::nextBytes)

  /**
   * Two lowercase hex digits per byte, the form the tests pass to setDecryptionKey.
   */
  fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

  fun seal(key: ByteArray, nonce: ByteArray, data: ByteArray): ByteArray =
    Cipher.getInstance("AES/GCM/NoPadding").run {
      init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
      doFinal(data)
    }

  fun header(mode: Int, kid: String) =
    "GAPE".toByteArray() + byteArrayOf(1, mode.toByte(), kid.length.toByte()) + kid.toByteArray()

  fun mode0(key: ByteArray, kid: String, plain: ByteArray): ByteArray {
    val nonce = ByteArray(12).also(random::nextBytes)
    return header(0, kid) + nonce + seal(key, nonce, plain)
  }
}
