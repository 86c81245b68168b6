package secure.storage

import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import okio.buffer
import okio.sink
import okio.source
import java.io.ByteArrayInputStream
import java.io.File
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

object SecureStore {
    /**
     * result of AES-GCM encryption operation
     * @param encrypted the encrypted bytes
     * @param initializationVector the initialization vector
     */
    data class EncryptionResult(val encrypted: ByteArray, val initializationVector: ByteArray)

    /**
     * creates a cipher for AES-GCM with 16 byte tag
     * @param alias the alias of the key that is used in android keystore
     * @param isEncrypt false for decryption, true for encryption
     * @param iv the initialization vector, or null for encryption
     */
    private fun createCipher(alias: String, isEncrypt: Boolean, iv: ByteArray?): Cipher =
        getOrCreateKey(alias).let { key ->
            Cipher.getInstance("AES/GCM/NoPadding").also { cipher ->
                val mode = if (isEncrypt) Cipher.ENCRYPT_MODE else Cipher.DECRYPT_MODE
                // With no IV, GCM encryption generates a fresh random IV, which encrypt reads back
                // from cipher.iv. Decryption must pass the IV that was stored.
                if (iv == null) {
                    cipher.init(mode, key)
                } else {
                    // 128 is the tag length in bits. Encryption appends a 16-byte tag, and
                    // decryption checks it.
                    cipher.init(mode, key, GCMParameterSpec(128, iv))
                }
            }
        }

    private fun loadKeyStore(): KeyStore =
        KeyStore.getInstance("AndroidKeyStore").also {
            // AndroidKeyStore must be loaded before lookups. It takes no stream or password, hence
            // null.
            it.load(null)
        }

    private fun getOrCreateKey(alias: String): SecretKey {
        val store = loadKeyStore()
        // The key is created on first use of an alias and reused afterwards. Data stays
        // decryptable only while that keystore entry exists.
        return if (store.containsAlias(alias)) {
            // Throws ClassCastException if the alias holds an entry that is not a secret key.
            val secretKeyEntry = store.getEntry(alias, null) as KeyStore.SecretKeyEntry
            secretKeyEntry.secretKey
        } else {
            val keyGen = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
            // Purposes, block mode and padding must agree with "AES/GCM/NoPadding" in
            // createCipher, or cipher init fails.
            val builder = KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
                .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            keyGen.init(builder.build())
            keyGen.generateKey()
        }
    }

    /**
     * Encrypt to a byte array using the given key alias
     * @param alias the key alias in android keystore
     * @param contents the text to encrypt
     */
    fun encrypt(alias: String, contents: String): EncryptionResult {
        val cipher = createCipher(alias, true, null)
        // Kotlin encodes UTF-8 here, and decrypt decodes with String(bytes), also UTF-8.
        val input = ByteArrayInputStream(contents.toByteArray())
        val encrypted = CipherStream(input, cipher).readBytes()
        return EncryptionResult(encrypted, cipher.iv)
    }

    /**
     * Encrypt to a file using the given key alias
     * @param alias the key alias in android keystore
     * @param file the target file
     * @param contents the text to encrypt
     */
    fun encryptFile(alias: String, file: String, contents: String) {
        val (encrypted, initializationVector) = encrypt(alias, contents)
        File(file).sink().buffer().apply {
            // The write order here must mirror the read order in decryptFile.
            writeLong(initializationVector.size.toLong())
            write(initializationVector)
            write(encrypted)
            flush()
            close()
        }
    }

    /**
     * decrypt from a file using the given key alias
     * @param alias the key alias in android keystore
     * @param file the file
     */
    fun decryptFile(alias: String, file: String): String {
        File(file).source().buffer().use { input ->
            // Reads fields in the same order encryptFile wrote them.
            val initializationVector = input.readByteArray(input.readLong())
            val encrypted = input.readByteArray()
            return decrypt(alias, initializationVector, encrypted)
        }
    }

    fun decrypt(alias: String, initializationVector: ByteArray, encrypted: ByteArray): String {
        val cipher = createCipher(alias, false, initializationVector)
        val input = CipherStream(ByteArrayInputStream(encrypted), cipher)
        // A tag mismatch surfaces as an IOException from readBytes, so no unauthenticated text is
        // returned.
        return String(input.readBytes())
    }
}
