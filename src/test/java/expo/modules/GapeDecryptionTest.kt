package expo.modules

import expo.modules.kotlin.modules.Module
import java.nio.ByteBuffer
import java.security.SecureRandom
import javax.crypto.AEADBadTagException
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertSame
import org.junit.Test

/** GAPE files made here with the test's own keys, decrypted after each module's setDecryptionKey. */
class GapeDecryptionTest {
  private val random = SecureRandom()
  private val plain = ByteArray(1000) { (it * 7).toByte() }

  // Each module with the decryptor its views use.
  private val decryptors: List<Pair<Module, (ByteArray) -> ByteArray>> = listOf(
    expo.modules.gappeypag.GappeyPagModule() to expo.modules.gappeypag.GapeDecryptor::decrypt,
    expo.modules.gappeysvga.GappeySvgaModule() to expo.modules.gappeysvga.GapeDecryptor::decrypt,
    expo.modules.gappeyvap.GappeyVapModule() to expo.modules.gappeyvap.GapeDecryptor::decrypt,
  )

  private fun key() = ByteArray(16).also(random::nextBytes)

  private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }

  private fun seal(key: ByteArray, nonce: ByteArray, data: ByteArray): ByteArray =
    Cipher.getInstance("AES/GCM/NoPadding").run {
      init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, nonce))
      doFinal(data)
    }

  private fun header(mode: Int, kid: String) =
    "GAPE".toByteArray() + byteArrayOf(1, mode.toByte(), kid.length.toByte()) + kid.toByteArray()

  private fun mode0(key: ByteArray, kid: String): ByteArray {
    val nonce = ByteArray(12).also(random::nextBytes)
    return header(0, kid) + nonce + seal(key, nonce, plain)
  }

  private fun chunked(key: ByteArray, kid: String, chunkSize: Int): ByteArray {
    val chunks = plain.toList().chunked(chunkSize).map { it.toByteArray() }
    var out = header(1, kid) + ByteBuffer.allocate(8).putInt(chunkSize).putInt(chunks.size).array()
    for (chunk in chunks) {
      val nonce = ByteArray(12).also(random::nextBytes)
      val sealed = seal(key, nonce, chunk)
      out += nonce + ByteBuffer.allocate(4).putInt(chunk.size).array() +
        sealed.copyOfRange(chunk.size, sealed.size) + sealed.copyOfRange(0, chunk.size)
    }
    return out
  }

  private fun setKey(module: Module, kid: String, key: ByteArray) {
    module.definition().functions.getValue("setDecryptionKey")(listOf(kid, hex(key)))
  }

  @Test
  fun decryptsMode0AndChunkedFilesByKid() {
    for ((module, decrypt) in decryptors) {
      val k1 = key()
      val k2 = key()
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
