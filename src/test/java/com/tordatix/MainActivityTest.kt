/*
 * Checks that MainActivity binds a handler to each com.tordatix.plugins channel, and that
 * getAnalyticsId looks the advertising id up off the main thread and answers on it. Each test gets
 * a fresh activity; the last swaps RxJava's global io scheduler and must put it back.
 */
package com.tordatix

import android.graphics.Color
import android.os.Looper
import com.google.android.gms.ads.identifier.AdvertisingIdClient
import host.Answer
import host.runLooperUntil
import host.send
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.reactivex.rxjava3.plugins.RxJavaPlugins
import io.reactivex.rxjava3.schedulers.Schedulers
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    private val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    private val plugins = "com.tordatix.plugins."

    @Test
    fun startOpensOneChannelPerHandler() {
        // Creating the activity is expected to leave the status bar transparent.
        assertEquals(Color.TRANSPARENT, main.window.statusBarColor)
        assertTrue((send(main, plugins + "referral_security", "getSecureDirectory")!!.value as String).endsWith("/referrals"))
        // A null path fails in the image handler's cast, so an error shows that the call reached it.
        assertEquals("error", send(main, plugins + "image_processing", "processImage")!!.code)
        assertEquals(Answer(null), send(main, plugins + "content_cache", "evictCache"))
        assertEquals("error", send(main, plugins + "api_executor", "postJSON")!!.code)
        assertTrue(send(main, plugins + "analytics_id", "getAnalyticsId")!!.value is String)
        // An unbound channel answers not implemented, whatever the method.
        assertEquals(Answer.NOT_IMPLEMENTED, send(main, plugins + "unknown", "getAnalyticsId")!!.code)
    }

    @Test
    fun analyticsIdIsLookedUpOffTheMainThreadAndAnsweredOnIt() {
        var expected: String? = null
        // The stand-in, like Play services, refuses the main thread.
        thread { expected = AdvertisingIdClient.getAdvertisingIdInfo(main).id }.join()
        var answer: Any? = null
        var answeredOnMain = false
        // The messenger is called directly so the callback can note which thread the answer
        // arrives on.
        main.flutterEngine!!.dartExecutor.binaryMessenger.send(plugins + "analytics_id", MethodCall("getAnalyticsId", null), object : MethodChannel.Result {
            override fun success(result: Any?) {
                answer = result
                answeredOnMain = Looper.myLooper() == Looper.getMainLooper()
            }
            override fun error(errorCode: String, errorMessage: String?, errorDetails: Any?) {}
            override fun notImplemented() {}
        })
        // Running the main looper lets the answer posted back from the background lookup arrive.
        runLooperUntil { answer != null }

        assertEquals(expected, answer)
        assertTrue(answeredOnMain)
    }

    @Test
    fun failedAnalyticsIdLookupIsAnsweredWithAnError() {
        // On the main thread the ad-id client refuses the lookup, as one without its services would fail.
        RxJavaPlugins.setIoSchedulerHandler { Schedulers.trampoline() }
        try {
            // With the trampoline, the lookup runs on the calling main thread, the client throws,
            // and the handler answers with code "analytics_id".
            assertEquals("analytics_id", send(main, plugins + "analytics_id", "getAnalyticsId")!!.code)
        } finally {
            // RxJavaPlugins hooks are process-wide, so reset sits in finally to hold even when the
            // assertion fails.
            RxJavaPlugins.reset()
        }
    }
}
