/*
 * Stateless helpers for the player. They check the version properties, format bitrates, classify
 * tracks by MIME type, and watch the default network for loss and return. They also map Media3's
 * state and repeat-mode ints to the app's enums and back, and decide whether a playback error
 * deserves a retry. isRecoverable uses toHttpErrorData, which finds the first HTTP error response
 * anywhere in an exception's cause chain, so 4xx answers are never retried.
 */
package app.player2

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import androidx.media3.datasource.HttpDataSource
import app.playback.PlayerState
import app.playback.RepeatMode
import java.io.IOException
import java.io.InputStream
import java.util.Locale
import java.util.Properties
import androidx.media3.common.Format
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player

object MediaUtils {
    /** Throws IllegalStateException when the properties name no version. */
    fun verifyVersion(input: InputStream) {
        // getProperty returns null when the key is absent. check then throws for null, empty or
        // whitespace-only values.
        val version = Properties().apply { load(input) }.getProperty("version")
        check(!version.isNullOrBlank()) { "version.properties has no version" }
    }

    /** For example 1200000 gives "1.2 Mbps" and 800000 "800 kbps". */
    fun formatBitrate(bitrate: Number): String {
        // toLong drops fractions first. 999999 gives "999 kbps" by integer division, and 1000000
        // gives "1.0 Mbps". Locale.US keeps the decimal point whatever the device locale.
        val bps = bitrate.toLong()
        return if (bps >= 1_000_000) String.format(Locale.US, "%.1f Mbps", bps / 1_000_000.0) else "${bps / 1000} kbps"
    }

    /** The track type from the sample MIME type, or null for any other kind of track. */
    fun trackTypeOf(format: Format): TrackType? {
        // A format with no sample MIME type has no track type.
        val mimeType = format.sampleMimeType ?: return null
        return when {
            mimeType.startsWith("video/") -> TrackType.VIDEO
            mimeType.startsWith("audio/") -> TrackType.AUDIO
            // For example, "text/vtt" and "application/x-subrip" give TEXT, while
            // "application/json" gives null.
            mimeType.startsWith("text/") || mimeType in textApplicationTypes -> TrackType.TEXT
            else -> null
        }
    }

    /**
     * Subtitle formats whose MIME type starts with application/ rather than text/.
     */
    private val textApplicationTypes =
        setOf("application/x-subrip", "application/ttml+xml", "application/cea-608", "application/cea-708")

    /**
     * Calls [onLost] when the default network goes, and [onRestored] when a network is available
     * again after that, both on the main thread. The caller unregisters the returned callback.
     */
    fun registerNetworkCallback(
        context: Context,
        connectivityManager: ConnectivityManager,
        onRestored: () -> Unit,
        onLost: () -> Unit,
    ): ConnectivityManager.NetworkCallback {
        val callback = object : ConnectivityManager.NetworkCallback() {
            // Registering a default network callback makes Android call onAvailable at once for
            // the current network. The flag keeps that first call silent, so onRestored runs only
            // after a loss.
            private var wasLost = false

            override fun onAvailable(network: Network) {
                if (wasLost) {
                    wasLost = false
                    onRestored()
                }
            }

            override fun onLost(network: Network) {
                // Every loss calls onLost, but a run of losses followed by one return calls
                // onRestored only once.
                wasLost = true
                onLost()
            }
        }
        // This overload with a Handler exists from API 26. The handler on the context's main
        // looper delivers both callbacks on the main thread.
        connectivityManager.registerDefaultNetworkCallback(callback, Handler(context.mainLooper))
        return callback
    }

    /**
     * STATE_IDLE and any unknown value map to IDLE.
     */
    fun toPlayerState(state: Int): PlayerState =
        when (state) {
            Player.STATE_BUFFERING -> PlayerState.BUFFERING
            Player.STATE_READY -> PlayerState.READY
            Player.STATE_ENDED -> PlayerState.ENDED
            else -> PlayerState.IDLE
        }

    /** An I/O failure is worth a retry, unless the server answered with a 4xx status. */
    fun isRecoverable(error: PlaybackException): Boolean {
        // A 4xx status ends the check at once. For example, 404 gives false, while 503 goes on to
        // the IOException test and gives true, because Media3's InvalidResponseCodeException is an
        // IOException.
        val httpCode = error.toHttpErrorData()?.code
        if (httpCode != null && httpCode in 400..499) return false
        // The walk starts at the cause, not at the PlaybackException itself, and an IOException at
        // any depth counts.
        return generateSequence(error.cause) { it.cause }.any { it is IOException }
    }

    /**
     * Any value other than ONE or ALL, including unknown ones, maps to OFF.
     */
    fun toRepeatMode(repeatMode: Int): RepeatMode =
        when (repeatMode) {
            Player.REPEAT_MODE_ONE -> RepeatMode.ONE
            Player.REPEAT_MODE_ALL -> RepeatMode.ALL
            else -> RepeatMode.OFF
        }

    /**
     * The when covers every RepeatMode, so a new enum value fails to compile here until it is
     * mapped.
     */
    fun toPlayerRepeatMode(repeatMode: RepeatMode): Int =
        when (repeatMode) {
            RepeatMode.OFF -> Player.REPEAT_MODE_OFF
            RepeatMode.ONE -> Player.REPEAT_MODE_ONE
            RepeatMode.ALL -> Player.REPEAT_MODE_ALL
        }
}

/** The status and body of the first HTTP error response in the cause chain, or null. */
fun Exception.toHttpErrorData(): HttpErrorData? =
    generateSequence<Throwable>(this) { it.cause }
        .filterIsInstance<HttpDataSource.InvalidResponseCodeException>()
        .firstOrNull()
        ?.let { HttpErrorData(it.responseCode, String(it.responseBody, Charsets.UTF_8)) }
