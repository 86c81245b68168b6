// Stand-in for Google Play services' advertising id client (an ad service these machines lack): the id
// is a random UUID made once per process. Like the real one, it refuses the main thread.
package com.google.android.gms.ads.identifier

import android.content.Context
import android.os.Looper
import java.util.UUID

object AdvertisingIdClient {
    private val id = UUID.randomUUID().toString()

    class Info(val id: String)

    @JvmStatic
    fun getAdvertisingIdInfo(context: Context): Info {
        check(Looper.myLooper() != Looper.getMainLooper()) { "Calling this from your main thread can lead to deadlock" }
        // Unlike Play services, this never throws for unavailable services or I/O.
        return Info(id)
    }
}
