package com.tordatix

import android.content.Intent
import android.net.Uri
import host.launch
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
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

        assertTrue(splash.isFinishing)
        val started = shadowOf(splash).nextStartedActivity
        assertEquals(MainActivity::class.java.name, started.component?.className)
        assertEquals(Uri.parse("tordatix://referral/7"), started.data)
        assertEquals("42", started.getStringExtra("code"))
    }
}
