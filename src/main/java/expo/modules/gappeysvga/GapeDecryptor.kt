/*
 * Decrypts GAPE container bytes with AES-GCM, using keys that setKey stores in a shared map by
 * kid. decrypt reads the header, finds the key named by the header's kid, and then takes the
 * chunked or the single-block path depending on the flags byte. Input shorter than 18 bytes, or
 * not starting with the "GAPE" magic, comes back unchanged. decryptFileToTemp runs decrypt on a
 * whole file and writes the result into the cache directory. isGapeFile only checks the magic and
 * does not decrypt anything.
 */
package expo.modules.gappeysvga

import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileInputStream
import java.nio.ByteBuffer
import java.util.concurrent.ConcurrentHashMap
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/**
 * GAPE 文件格式解密器
 *
 * 文件格式:
 * [4B magic "GAPE"][1B version][1B flags][1B kid_len][kid bytes]
 * 若 flags != 0: [4B chunk_size][4B total_chunks][chunks...]
 *   每个 chunk: [12B nonce][4B enc_len][16B tag][enc_len B ciphertext]
 * 若 flags == 0: [12B nonce][ciphertext+tag]
 */
object GapeDecryptor {
    /**
     * Keys by kid, filled through setKey and read by the load threads. Decrypt throws when a file's
     * kid has no entry here.
     */
    private val keys: MutableMap<String, ByteArray> = ConcurrentHashMap()

    /**
     * Turns each pair of hex digits into one byte, high nibble first, after trimming surrounding
     * whitespace; for example "1f" gives (1 shl 4) + 15 = 31. It expects an even number of digits.
     */
    private fun hexToBytes(hex: String): ByteArray {
        val s = hex.trim()
        val len = s.length
        val data = ByteArray(len / 2)
        var i = 0
        while (i < len) {
            data[i / 2] = ((Character.digit(s[i], 16) shl 4) + Character.digit(s[i + 1], 16)).toByte()
            i += 2
        }
        return data
    }

    /**
     * A second call with the same kid replaces the earlier key.
     */
    fun setKey(kid: String, hexKey: String) {
        keys[kid] = hexToBytes(hexKey)
    }

    fun decrypt(data: ByteArray): ByteArray {
        // Returning the input as is lets callers pass plain data through decrypt without checking
        // it first.
        if (data.size < 18) return data

        if (!data.copyOfRange(0, 4).contentEquals("GAPE".toByteArray())) return data

        val buffer = ByteBuffer.wrap(data)
        buffer.position(4)

        buffer.get() // version
        val flags = buffer.get().toInt() and 0xFF
        val kidLen = buffer.get().toInt() and 0xFF

        val kidBytes = ByteArray(kidLen)
        buffer.get(kidBytes)
        // The kid bytes are decoded with the platform default charset.
        val kid = String(kidBytes)

        val keyBytes = keys[kid]
            ?: throw IllegalStateException("Missing key for kid: $kid")

        val isChunked = flags != 0

        // Each chunk has its own nonce and tag. The decrypted chunks are appended to the output in
        // file order.
        return if (isChunked) {
            val chunkSize = buffer.int
            val totalChunks = buffer.int

            // This is only a capacity hint: totalChunks × chunkSize, capped at the input size and
            // at least 32. For example, 4 chunks of 65536 bytes in a 100000-byte file give 100000.
            val out = ByteArrayOutputStream(
                (totalChunks.toLong() * chunkSize.coerceAtLeast(0)).coerceAtMost(data.size.toLong()).toInt().coerceAtLeast(32)
            )

            for (i in 0 until totalChunks) {
                val nonce = ByteArray(12)
                buffer.get(nonce)

                val encLen = buffer.int
                val tag = ByteArray(16)
                buffer.get(tag)

                val ciphertext = ByteArray(encLen)
                buffer.get(ciphertext)

                // The tag goes after the ciphertext because Java's GCM decrypt expects the tag at
                // the end of its input.
                val combined = ByteArray(encLen + 16)
                System.arraycopy(ciphertext, 0, combined, 0, encLen)
                System.arraycopy(tag, 0, combined, encLen, 16)

                val cipher = Cipher.getInstance("AES/GCM/NoPadding")
                val spec = GCMParameterSpec(128, nonce)
                val secretKey = SecretKeySpec(keyBytes, "AES")
                cipher.init(Cipher.DECRYPT_MODE, secretKey, spec)
                out.write(cipher.doFinal(combined))
            }
            out.toByteArray()
        } else {
            val nonce = ByteArray(12)
            buffer.get(nonce)

            // Everything after the nonce is read as ciphertext followed by its 16-byte tag.
            val ciphertext = ByteArray(data.size - buffer.position())
            buffer.get(ciphertext)

            val cipher = Cipher.getInstance("AES/GCM/NoPadding")
            val spec = GCMParameterSpec(128, nonce)
            val secretKey = SecretKeySpec(keyBytes, "AES")
            cipher.init(Cipher.DECRYPT_MODE, secretKey, spec)
            // doFinal throws if the tag does not match, so no unauthenticated plaintext is
            // returned.
            cipher.doFinal(ciphertext)
        }
    }

    fun decryptFileToTemp(file: File, cacheDir: File): File {
        val decrypted = decrypt(file.readBytes())
        // The millisecond timestamp prefix keeps repeated decryptions of the same file name apart.
        val outFile = File(cacheDir, "gappey_vap_${System.currentTimeMillis()}_${file.name}")
        outFile.writeBytes(decrypted)
        return outFile
    }

    fun isGapeFile(file: File): Boolean {
        if (!file.exists() || file.length() < 18) return false
        return FileInputStream(file).use { fis ->
            val header = ByteArray(4)
            val read = fis.read(header)
            read == 4 && header.contentEquals("GAPE".toByteArray())
        }
    }
}
