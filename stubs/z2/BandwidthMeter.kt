// Stand-ins for Media3's BandwidthMeter (z2.e_2) and DefaultBandwidthMeter (z2.j_2, built with
// j_2.b_2(context).c(name).a()). j_2 is the TransferListener the data source tells of each
// transfer; the estimate is all bits transferred over all transfer time (bits per second), 0 before
// any transfer has ended.
package z2

import android.content.Context
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

interface e_2 {
    fun getBitrateEstimate(): Long
}

class j_2 private constructor(val context: Context, val country: String?) : e_2, TransferListener {
    private val startNanos = HashMap<Pair<DataSource, DataSpec>, Long>()
    private val openBytes = HashMap<Pair<DataSource, DataSpec>, Long>()
    private var totalBytes = 0L
    private var totalMs = 0L

    @Synchronized
    override fun getBitrateEstimate(): Long = if (totalMs == 0L) 0L else totalBytes * 8 * 1000 / totalMs

    @Synchronized
    override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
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

    class b_2(private val context: Context) {
        private var country: String? = null

        fun c(country: String?) = apply { this.country = country }

        fun a() = j_2(context, country)
    }
}
