/*
 * Checks that the decryptors of the three modules read GAPE files built here. Each module receives
 * keys through its own setDecryptionKey, and each file is matched to a key by its kid. Both a
 * single-sealed mode 0 file and a chunked mode 1 file are tried. Bytes without the header come
 * back as the very same array, an unknown kid throws IllegalStateException, and a key other than
 * the one that sealed the file fails GCM authentication.
 */
package expo.modules

import expo.modules.kotlin.modules.Module
import host.GapeFiles
import host.GapeFiles.hex
import host.GapeFiles.header
import host.GapeFiles.key
import host.GapeFiles.seal
import java.nio.ByteBuffer
import javax.crypto.AEADBadTagException
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertSame
import org.junit.Test

/** GAPE files made here with the test's own keys, decrypted after each module's setDecryptionKey. */
class GapeDecryptionTest {
  private val plain = ByteArray(1000) { (it * 7).toByte() }

  // Each module with the decryptor its views use.
  private val decryptors: List<Pair<Module, (ByteArray) -> ByteArray>> = listOf(
    expo.modules.gappeypag.GappeyPagModule() to expo.modules.gappeypag.GapeDecryptor::decrypt,
    expo.modules.gappeysvga.GappeySvgaModule() to expo.modules.gappeysvga.GapeDecryptor::decrypt,
    expo.modules.gappeyvap.GappeyVapModule() to expo.modules.gappeyvap.GapeDecryptor::decrypt,
  )

  private fun mode0(key: ByteArray, kid: String) = GapeFiles.mode0(key, kid, plain)

  /**
   * A mode 1 file holds the header, then the chunk size and chunk count as big-endian ints, then
   * for each chunk its nonce, its length, the 16-byte tag and the ciphertext. GCM output puts the
   * tag last, so the two parts are swapped. With 1000 bytes and a chunk size of 300, the chunks
   * are 300, 300, 300 and 100 bytes.
   */
  private fun chunked(key: ByteArray, kid: String, chunkSize: Int): ByteArray {
    val chunks = plain.toList().chunked(chunkSize).map { it.toByteArray() }
    var out = header(1, kid) + ByteBuffer.allocate(8).putInt(chunkSize).putInt(chunks.size).array()
    for ((index, chunk) in chunks.withIndex()) {
      // Nonces differ only in the last byte, which holds the chunk index, so they stay distinct
      // for up to 256 chunks.
      val nonce = ByteArray(12).also { it[11] = index.toByte() }
      val sealed = seal(key, nonce, chunk)
      out += nonce + ByteBuffer.allocate(4).putInt(chunk.size).array() +
        sealed.copyOfRange(chunk.size, sealed.size) + sealed.copyOfRange(0, chunk.size)
    }
    return out
  }

  private fun setKey(module: Module, kid: String, key: ByteArray) {
    // Calls the exported function as JavaScript would, passing the key as hex.
    module.definition().functions.getValue("setDecryptionKey")(listOf(kid, hex(key)))
  }

  @Test
  fun decryptsMode0AndChunkedFilesByKid() {
    for ((module, decrypt) in decryptors) {
      val k1 = key()
      val k2 = key()
      // Two kids are registered, so each file can only decrypt under its own key.
      setKey(module, "kid-one", k1)
      setKey(module, "kid-two", k2)
      assertArrayEquals(plain, decrypt(mode0(k1, "kid-one")))
      assertArrayEquals(plain, decrypt(chunked(k2, "kid-two", 300)))
    }
  }

  @Test
  fun plainDataPassesThroughUnchanged() {
    for ((_, decrypt) in decryptors) {
      assertSame(plain, decrypt(plain))
    }
  }

  @Test(expected = IllegalStateException::class)
  fun unknownKidThrows() {
    decryptors[0].second(mode0(key(), "no-such-kid"))
  }

  @Test
  fun wrongKeyFailsAuthentication() {
    for ((module, decrypt) in decryptors) {
      setKey(module, "kid-wrong", key())
      // Under this kid a fresh key is registered, while each file is sealed with yet another key.
      for (file in listOf(mode0(key(), "kid-wrong"), chunked(key(), "kid-wrong", 256))) {
        try {
          decrypt(file)
          throw AssertionError("a wrong key decrypted")
        } catch (_: AEADBadTagException) {
        }
      }
    }
  }
}
