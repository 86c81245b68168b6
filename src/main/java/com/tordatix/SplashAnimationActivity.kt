/*
 * Plays a splash video from the app's assets on a transparent surface, then hands off to
 * MainActivity. The player's lifetime follows the surface: it is built and started in
 * surfaceCreated and released in surfaceDestroyed or when playback ends. Reaching the end of the
 * video opens MainActivity, which receives the launching intent's data URI and extras and appears
 * with no transition animation.
 */
package com.tordatix

import android.app.Activity
import android.content.Intent
import android.graphics.PixelFormat
import android.net.Uri
import android.os.Bundle
import android.view.SurfaceHolder
import android.view.SurfaceView

import com.google.android.exoplayer2.upstream.AssetDataSource
import com.google.android.exoplayer2.upstream.DataSource

import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player

import com.google.android.exoplayer2.source.ProgressiveMediaSource

class SplashAnimationActivity: Activity() {

    /**
     * Finishing before starting MainActivity removes the splash from the back stack. The copied
     * data and extras let MainActivity see the same launch link, and overridePendingTransition(0,
     * 0) suppresses the switch animation.
     */
    private fun openMainActivity() {
        finish()

        val openMain = Intent(this, MainActivity::class.java)

        openMain.data = intent.data
        val extras = intent.extras

        if (extras != null) {
            openMain.putExtras(extras)
        }

        overridePendingTransition(0, 0)
        startActivity(openMain)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_splash)

        val surfaceView = findViewById<SurfaceView>(R.id.surface_view)
        // The surface is drawn above the window and uses a transparent pixel format, so the window
        // behind it shows wherever the video has no opaque pixels.
        surfaceView.setZOrderOnTop(true)
        surfaceView.holder.setFormat(PixelFormat.TRANSPARENT)

        surfaceView.holder.addCallback(object : SurfaceHolder.Callback {
            private var player: SimpleExoPlayer? = null

            override fun surfaceCreated(holder: SurfaceHolder) {
                val player = SimpleExoPlayer.Builder(this@SplashAnimationActivity).build()
                this.player = player
                player.setVideoSurfaceView(surfaceView)

                val mediaSource = createMediaSource()
                // With playWhenReady set, playback starts on its own once preparation completes.
                player.setPlayWhenReady(true)
                player.setMediaSource(mediaSource)
                player.prepare()

                player.addListener(object: Player.Listener {
                    override fun onPlaybackStateChanged(playbackState: Int) {
                        // The player is released before leaving the splash. A later
                        // surfaceDestroyed then finds player already null and does nothing.
                        if(playbackState == Player.STATE_ENDED) {
                            releasePlayer()
                            openMainActivity()
                        }
                    }
                })
            }

            override fun surfaceChanged(holder: SurfaceHolder, format: Int, w: Int, h: Int) {}

            // A new player is made when the surface is created again.
            override fun surfaceDestroyed(holder: SurfaceHolder) {
                releasePlayer()
            }

            private fun releasePlayer() {
                player?.release()
                player = null
            }

            private fun createMediaSource() : ProgressiveMediaSource {
                val uri = Uri.parse("asset:///tordatix.mp4")
                // The player opens each source this factory makes itself.
                val dataSourceFactory = DataSource.Factory {
                    AssetDataSource(this@SplashAnimationActivity)
                }

                return ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(MediaItem.fromUri(uri))
            }
        })
    }
}
