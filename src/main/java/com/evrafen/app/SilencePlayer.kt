/*
 * Keeps one looping AudioTrack of silence alive between start() and stop(). Both methods are
 * synchronized, so the check-and-create in start() and the teardown in stop() do not interleave
 * across threads.
 */
package com.evrafen.app

import android.media.AudioFormat
import android.media.AudioManager
import android.media.AudioTrack

/**
 * 靜音播放：讓輸出端持續有音訊，使只在播放中生效的音效保持作用。
 *
 * A static AudioTrack holding 100 ms of silence, looped until stop().
 */
object SilencePlayer {
    private const val SAMPLE_RATE = 44100
    private var track: AudioTrack? = null

    /**
     * False whenever no track exists, since null never equals PLAYSTATE_PLAYING.
     */
    val running: Boolean
        get() = track?.playState == AudioTrack.PLAYSTATE_PLAYING

    @Synchronized
    fun start() {
        if (track != null) return
        // 4410 frames at 44100 Hz is 100 ms; at two bytes per mono 16-bit frame that is 8820
        // bytes, used as both the static buffer size and the data written.
        val frames = SAMPLE_RATE / 10
        val bytes = frames * 2  // mono, 16-bit
        @Suppress("DEPRECATION")
        val t = AudioTrack(
            AudioManager.STREAM_MUSIC, SAMPLE_RATE, AudioFormat.CHANNEL_OUT_MONO,
            AudioFormat.ENCODING_PCM_16BIT, bytes, AudioTrack.MODE_STATIC,
        )
        t.write(ByteArray(bytes), 0, bytes)
        // A loop count of -1 repeats the whole buffer until the track is stopped.
        t.setLoopPoints(0, frames, -1)
        t.play()
        track = t
    }

    @Synchronized
    fun stop() {
        // stop() can throw on a track that is not in a playable state, so the error is caught and
        // release() still runs.
        track?.let { try { it.stop() } catch (_: Throwable) {}; it.release() }
        track = null
    }
}
