// Stand-in for Media3's androidx.media3.exoplayer.analytics.AnalyticsListener (named
// h2.AnalyticsListener here): Q is told the new video input format; it does nothing unless
// overridden.
package h2

import g2.DecoderReuseEvaluation
import w1.Format

interface AnalyticsListener {
    /** When an event happened: realtime and playback position, in ms. */
    class EventTime(val realtimeMs: Long, val currentPlaybackPositionMs: Long)

    fun Q(eventTime: EventTime, format: Format, decoderReuseEvaluation: DecoderReuseEvaluation?) {}
}
