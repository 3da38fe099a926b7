// Stand-in for Media3's androidx.media3.datasource.TransferListener: told of each transfer a
// DataSource makes (the bandwidth meter listens).
package androidx.media3.datasource

/**
 * Lacks Media3's onTransferInitializing callback.
 */
interface TransferListener {
    fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean)

    fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int)

    fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean)
}
