/*
 * Checks CipherStream, an InputStream that passes its source through a Cipher in chunks, by
 * encrypting and then decrypting 40,000 patterned bytes with AES-GCM.
 */
package secure.storage

import java.io.ByteArrayInputStream
import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Test

class CipherStreamTest {
    private val plain = ByteArray(40_000) { (it * 7).toByte() }

    private fun cipher(mode: Int) = Cipher.getInstance("AES/GCM/NoPadding").apply {
        init(mode, SecretKeySpec(ByteArray(16) { it.toByte() }, "AES"), GCMParameterSpec(128, ByteArray(12)))
    }

    private fun encrypting() = CipherStream(ByteArrayInputStream(plain), cipher(Cipher.ENCRYPT_MODE))

    /**
     * Every call encrypts afresh with the same key and nonce, giving identical ciphertext, so each
     * decrypting stream starts from the beginning.
     */
    private fun decrypting() = CipherStream(ByteArrayInputStream(encrypting().readBytes()), cipher(Cipher.DECRYPT_MODE))

    @Test
    fun readsByteByByteAndInBlocksAlike() {
        val stream = decrypting()
        val oneByOne = generateSequence { stream.read().takeIf { it >= 0 }?.toByte() }.toList().toByteArray()
        assertArrayEquals(plain, oneByOne)
        assertArrayEquals(plain, decrypting().readBytes())
    }

    @Test
    fun skipAndAvailableStayWithinTheBuffer() {
        val stream = encrypting()
        stream.read()
        val buffered = stream.available()
        // After one read a whole 16 KiB chunk is buffered and one byte is taken: 16,384 − 1 =
        // 16,383 available.
        assertEquals(16 * 1024 - 1, buffered)
        assertEquals(10L, stream.skip(10))
        assertEquals(buffered - 10, stream.available())
        // A negative skip moves nothing, and a huge one stops at the buffered end without reading
        // further.
        assertEquals(0L, stream.skip(-5))
        assertEquals((buffered - 10).toLong(), stream.skip(1_000_000))
        assertEquals(0, stream.available())
    }

    @Test
    fun closeBeforeTheEnd() {
        val stream = encrypting()
        stream.read()
        stream.close()
        assertEquals(0, stream.available())
    }
}
