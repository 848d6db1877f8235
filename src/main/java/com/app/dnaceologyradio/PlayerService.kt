package com.app.dnaceologyradio

import android.app.Service
import android.content.Intent
import android.os.Binder
import android.os.IBinder

import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector
import com.google.android.exoplayer2.metadata.MetadataRenderer

/**
 * Owns the player of the station stream. MainActivity binds it, adds its listener to the player
 * and drives it; the service is also started, so it outlives the activity until stopSelf.
 */
class PlayerService : Service() {

    private val streamUrl = "https://stream.example:2020/stream"
    private val binder = PlayerBinder()
    private lateinit var player: SimpleExoPlayer

    inner class PlayerBinder : Binder() {
        fun getService(): PlayerService = this@PlayerService
    }

    override fun onCreate() {
        super.onCreate()
        // The stream is audio with ICY metadata: only those two renderers are built.
        player = SimpleExoPlayer.Builder(this) { handler, _, audioListener, _, metadataOutput ->
            arrayOf(
                MediaCodecAudioRenderer(this, MediaCodecSelector.DEFAULT, handler, audioListener),
                MetadataRenderer(metadataOutput, handler.looper)
            )
        }.build()
    }

    override fun onBind(intent: Intent?): IBinder = binder

    fun getPlayer(): SimpleExoPlayer = player

    // Public and without arguments: MainActivity looks it up by reflection before play.
    fun prepare() {
        player.setMediaItem(MediaItem.fromUri(streamUrl))
        player.prepare()
    }

    fun play() {
        player.play()
    }

    fun pause() {
        player.pause()
    }

    fun setVolume(volume: Float) {
        player.volume = volume
    }

    override fun onDestroy() {
        player.release()
        super.onDestroy()
    }
}
