// Stand-in for Media3's AnalyticsListener: onVideoInputFormatChanged is told the new video input
// format; it does nothing unless overridden.
package androidx.media3.exoplayer.analytics

import androidx.media3.common.Format
import androidx.media3.exoplayer.DecoderReuseEvaluation

/**
 * Declares one callback; Media3's listener declares many more.
 */
interface AnalyticsListener {
    /** When an event happened: realtime and playback position, in ms. */
    class EventTime(val realtimeMs: Long, val currentPlaybackPositionMs: Long)

    fun onVideoInputFormatChanged(eventTime: EventTime, format: Format, decoderReuseEvaluation: DecoderReuseEvaluation?) {}
}
