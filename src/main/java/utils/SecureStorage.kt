/*
 * A stateless bridge from the app to Android storage and security services: a private folder under
 * filesDir, the keyguard's lock state, and SecureStore's encryption of whole text files, always
 * under one fixed alias.
 */
package utils

import android.app.KeyguardManager
import android.content.Context
import java.io.File
import secure.storage.SecureStore

object SecureStorage {

    /**
     * Returns the path whether or not mkdirs created anything.
     */
    fun getSecureDirectory(context: Context): String = File(context.filesDir, "referrals").apply {
        mkdirs()
    }.path

    /**
     * True when a PIN, pattern or password is set.
     */
    fun isDeviceAuthenticationEnabled(context: Context): Boolean = (context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isDeviceSecure
    /**
     * Reading and writing share the alias "referral". Files written under one alias cannot be read
     * with another.
     */
    fun loadFromEncryptedFile(file: String) =
        SecureStore.decryptFile("referral", file)

    fun saveToEncryptedFile(file: String, contents: String) {
        // Failures from SecureStore are not caught here and reach the caller.
        SecureStore.encryptFile("referral", file, contents)
    }
}
