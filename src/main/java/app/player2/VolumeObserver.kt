/*
 * Maps the system music-stream volume to a 0..1 fraction. Changes made outside this class are
 * reported to a callback. It watches Settings.System for any change, but ignores changes within
 * 500 ms of its own setVolume so they are not echoed back. Mute works on the player's own volume,
 * separate from the stream level.
 */
package app.player2

import android.content.Context
import android.database.ContentObserver
import android.media.AudioManager
import android.os.Handler
import android.provider.Settings
import android.util.Log
import androidx.media3.exoplayer.ExoPlayer

class VolumeObserver(
    private val context: Context,
    handler: Handler,
    private val player: ExoPlayer,
    private val onVolumeChangedExternal: (volume: Float) -> Unit
) : ContentObserver(handler), Disposable {

    companion object {
        private val TAG = VolumeObserver::class.simpleName
    }

    /**
     * At 0 the ignore window has already passed, so the first external change is reported.
     */
    private var lastSetTimeMillis = 0L
    private val audioManager = context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    private val maxVolumeLevel = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
    /**
     * Changes that arrive within this many milliseconds after setVolume are treated as echoes of
     * that write.
     */
    private val ignoreWindowMillis = 500L

    init {
        val contentResolver = context.applicationContext.contentResolver
        // With descendants included, onChange fires for unrelated system settings too, so it
        // always rereads the current stream level.
        contentResolver.registerContentObserver(Settings.System.CONTENT_URI, true, this)
    }

    private fun isExternalChangeWindowPassed(): Boolean {
        val timeSinceSet = System.currentTimeMillis() - lastSetTimeMillis
        return timeSinceSet > ignoreWindowMillis
    }

    /**
     * Example: level 7 with a maximum of 15 gives about 0.467.
     */
    private fun levelToFraction(level: Int): Float = level.toFloat() / maxVolumeLevel

    /**
     * Truncates. Example: 0.5 × 15 = 7.5 becomes level 7, which reads back as 0.467.
     */
    private fun fractionToLevel(volume: Float): Int = (maxVolumeLevel * volume).toInt()

    override fun dispose() {
        context.applicationContext.contentResolver.unregisterContentObserver(this)
    }

    fun getVolume(): Float {
        val level = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        return levelToFraction(level)
    }

    override fun deliverSelfNotifications() = false

    fun isMuted(): Boolean {
        // An exact comparison works because setMuted writes the literal 0F.
        return player.volume == 0F
    }

    fun setMuted(muted: Boolean) {
        player.volume = if (muted) 0F else 1F
    }

    fun setVolume(volume: Float) {
        val volumeLevel = fractionToLevel(volume)
        Log.d(TAG, "setVolume $volume, level $volumeLevel")
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, volumeLevel, 0)
        // Stamped after the write, so the echo it triggers falls inside the window.
        lastSetTimeMillis = System.currentTimeMillis()
    }

    override fun onChange(selfChange: Boolean) {
        // Example: set at t=1000. A change at t=1300 (300 ms, within the window) is ignored, and
        // one at t=1600 is reported.
        if (!isExternalChangeWindowPassed()) {
            return
        }
        val currentVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC)
        Log.d(TAG, "Volume changed externally $currentVolume")
        onVolumeChangedExternal(levelToFraction(currentVolume))
    }

}
