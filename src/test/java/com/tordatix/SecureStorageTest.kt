/*
 * Round-trips text through the referral_security channel's encrypted files and checks its
 * directory and keyguard calls. Each test instance installs a fresh in-memory keystore, so keys
 * never carry over between tests.
 */
package com.tordatix

import android.app.KeyguardManager
import android.content.Context
import host.AndroidKeyStore
import host.Answer
import host.send
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SecureStorageTest {
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val file = File(main.filesDir, "referral.bin").path

    init {
        // Property initializers run first, so the activity is built before the keystore is
        // swapped.
        AndroidKeyStore.install()
    }

    private fun call(method: String, arguments: Any? = null) = send(main, "com.tordatix.plugins.referral_security", method, arguments)!!

    @Test
    fun savedTextsLoadBack() {
        // The long text spans several of CipherStream's 16 KiB chunks.
        for (text in listOf("", "referral 42", "ünïcødé ✓ 日本", "x".repeat(40_000))) {
            assertEquals(Answer(null), call("saveToEncryptedFile", mapOf("file" to file, "contents" to text)))
            // ISO-8859-1 maps each byte to one char, so the plain text must not appear in the
            // file; the empty text is skipped because every string contains it.
            if (text.isNotEmpty()) assertFalse(String(File(file).readBytes(), Charsets.ISO_8859_1).contains(text))
            assertEquals(Answer(text), call("loadFromEncryptedFile", mapOf("file" to file)))
        }
    }

    @Test
    fun flippedCiphertextByteFailsToLoad() {
        call("saveToEncryptedFile", mapOf("file" to file, "contents" to "referral 42"))
        val bytes = File(file).readBytes()
        // Flipping the low bit of the byte 20 from the end must make loading fail rather than
        // return altered text.
        bytes[bytes.size - 20] = (bytes[bytes.size - 20].toInt() xor 1).toByte()
        File(file).writeBytes(bytes)

        assertEquals("error", call("loadFromEncryptedFile", mapOf("file" to file)).code)
    }

    @Test
    fun directoryKeyguardAndOtherCalls() {
        assertTrue(File(call("getSecureDirectory").value as String).isDirectory)
        assertEquals(Answer(false), call("isDeviceAuthenticationEnabled"))
        // Robolectric's keyguard starts out not secure; the shadow then turns it on.
        shadowOf(main.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).setIsDeviceSecure(true)
        assertEquals(Answer(true), call("isDeviceAuthenticationEnabled"))

        assertEquals("error", call("saveToEncryptedFile", mapOf("file" to file)).code)
        assertEquals(Answer.NOT_IMPLEMENTED, call("deleteFile").code)
    }
}
