package secure.storage

import android.app.KeyguardManager
import android.content.Context
import java.io.File

object ReferralStore {

    /**
     * Returns the path whether or not mkdirs created anything.
     */
    fun getReferralsDirectory(context: Context): String = File(context.filesDir, "referrals").apply {
        mkdirs()
    }.path

    /**
     * True when a PIN, pattern or password is set.
     */
    fun isDeviceSecure2(context: Context): Boolean = (context.getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isDeviceSecure
    /**
     * Reading and writing share the alias "referral". Files written under one alias cannot be read
     * with another.
     */
    fun readReferral(file: String) =
        SecureStore.decryptFile("referral", file)

    fun writeReferral(file: String, contents: String) {
        SecureStore.encryptFile("referral", file, contents)
    }
}
