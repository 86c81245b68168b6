package com.tordatix

import android.app.Activity
import android.content.Intent
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView

import c4.c_2
import c4.j_2
import c4.m_2

import j2.e2_2
import j2.i1_2
import j2.v1_2

import l3.h0_2

class SplashAnimationActivity: Activity() {

    private fun openMainActivity() {
        // Finishing first takes the splash off the back stack, so Back from MainActivity does not
        // return here.
        finish()

        val openMain = Intent(this, MainActivity::class.java)

        // The launching intent's data and extras are copied, so MainActivity receives the same
        // link and payload.
        openMain.data = intent.data
        val extras = intent.extras

        if (extras != null) {
            openMain.putExtras(extras)
        }

        // Zero enter and exit animations make the switch without a visible transition.
        overridePendingTransition(0, 0)
        startActivity(openMain)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        val surfaceView = findViewById<SurfaceView>(R.id.surface_view)
        // The surface is drawn above the window in a transparent format, so only the video's
        // pixels cover the layout.
        surfaceView.setZOrderOnTop(true)
        surfaceView.holder.setFormat(PixelFormat.TRANSPARENT)

        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            override fun surfaceCreated(holder: SurfaceHolder) {
                val player = e2_2.b_2(this@SplashAnimationActivity).x()
                player.t(surfaceView)

                val mediaSource = createMediaSource()
                player.x(true)
                player.a(mediaSource)
                player.d()

                player.F(object: v1_2.e_2 {
                    override fun onPlaybackStateChanged(pbs: Int) {
                        // 4: playback has ended
                        if(pbs == 4) {
                            openMainActivity()
                        }
                    }
                })
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int) {}

            override fun surfaceDestroyed(holder: SurfaceHolder) {}

            private fun createMediaSource() : h0_2 {
                val uri = Uri.parse("asset:///tordatix.mp4")
                // Every source this factory makes is opened on the same asset URI before it is
                // returned.
                val dataSourceFactory = j_2.a_2 {
                    val dataSpec = m_2(uri)
                    val assetDataSource = c_2(this@SplashAnimationActivity)
                    assetDataSource.open(dataSpec)

                    return@a_2 assetDataSource
                }

                return h0_2.b_2(dataSourceFactory).c(i1_2.b(uri))
            }
        })
    }
}
