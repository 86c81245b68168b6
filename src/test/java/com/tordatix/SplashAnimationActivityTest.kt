/*
 * Runs SplashAnimationActivity's video under Robolectric and checks that it starts MainActivity
 * exactly once with the launching intent's data and extras, then finishes.
 */
package com.tordatix

import android.content.Intent
import android.net.Uri
import android.view.SurfaceView
import host.launch
import host.runLooperUntil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SplashAnimationActivityTest {
    @Test
    fun videoEndOpensMainActivityWithTheLaunchersDataAndExtras() {
        val intent = Intent(Intent.ACTION_MAIN).setData(Uri.parse("tordatix://referral/7")).putExtra("code", "42")
            .setClass(RuntimeEnvironment.getApplication(), SplashAnimationActivity::class.java)

        val splash = launch(intent)

        // By the time launch returns, the splash has already asked to finish.
        assertTrue(splash.isFinishing)
        val started = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertEquals(Uri.parse("tordatix://referral/7"), started.data)
        assertEquals("42", started.getStringExtra("code"))
    }

    @Test
    fun surfaceMadeAgainPlaysTheVideoOnce() {
        val splash = Robolectric.buildActivity(SplashAnimationActivity::class.java).setup().get()
        // The holder comes from Robolectric's shadow, which lets the test call the surface
        // callbacks itself.
        val holder = shadowOf(splash.findViewById<SurfaceView>(R.id.surface_view)).fakeSurfaceHolder
        // The surface goes with the app to the background and comes back.
        holder.callbacks.forEach { it.surfaceCreated(holder); it.surfaceDestroyed(holder); it.surfaceCreated(holder) }
        runLooperUntil { shadowOf(splash).peekNextStartedActivity() != null }
        // Taking the started activity clears it, so only a second start could show up at the end.
        shadowOf(splash).nextStartedActivity
        // Two more seconds of looper time give a second playback the chance to start MainActivity
        // again.
        val end = System.currentTimeMillis() + 2_000
        runLooperUntil { System.currentTimeMillis() > end }

        // null shows the recreated surface did not replay the video.
        assertEquals(null, shadowOf(splash).nextStartedActivity)
    }
}
