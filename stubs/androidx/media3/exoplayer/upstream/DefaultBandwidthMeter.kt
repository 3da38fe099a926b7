// Stand-in for Media3's androidx.media3.exoplayer.upstream.DefaultBandwidthMeter (built with
// DefaultBandwidthMeter.Builder(context).setInitialBitrateEstimate(country).build()). It is the
// TransferListener the data source tells of each transfer; the estimate is all bits transferred over
// all transfer time (bits per second), 0 before any transfer has ended.
package androidx.media3.exoplayer.upstream

import android.content.Context
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

class DefaultBandwidthMeter private constructor(val context: Context, val country: String?) : BandwidthMeter, TransferListener {
    private val startNanos = HashMap<Pair<DataSource, DataSpec>, Long>()
    private val openBytes = HashMap<Pair<DataSource, DataSpec>, Long>()
    private var totalBytes = 0L
    private var totalMs = 0L

    @Synchronized
    override fun getBitrateEstimate(): Long = if (totalMs == 0L) 0L else totalBytes * 8 * 1000 / totalMs

    @Synchronized
    override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
        // isNetwork is ignored, so cache reads count too; Media3 measures only network transfers.
        startNanos[source to dataSpec] = System.nanoTime()
        openBytes[source to dataSpec] = 0L
    }

    @Synchronized
    override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int) {
        openBytes.computeIfPresent(source to dataSpec) { _, bytes -> bytes + bytesTransferred }
    }

    @Synchronized
    override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
        val start = startNanos.remove(source to dataSpec) ?: return
        totalBytes += openBytes.remove(source to dataSpec) ?: 0L
        totalMs += ((System.nanoTime() - start) / 1_000_000).coerceAtLeast(1)
    }

    class Builder(private val context: Context) {
        private var country: String? = null

        fun setInitialBitrateEstimate(country: String?) = apply { this.country = country }

        fun build() = DefaultBandwidthMeter(context, country)
    }
}
