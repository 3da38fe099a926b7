// Stand-in for Media3's androidx.media3.exoplayer.upstream.BandwidthMeter: gives the estimated
// bitrate in bits per second.
package androidx.media3.exoplayer.upstream

/**
 * Lacks getTransferListener and the event-listener methods that Media3's interface declares.
 */
interface BandwidthMeter {
    fun getBitrateEstimate(): Long
}
