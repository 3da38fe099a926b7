// Stand-in for Media3's androidx.media3.exoplayer.offline.DownloadHelper: prepares a media item
// for download, makes its DownloadRequest, and makes a media source for a finished download.
package androidx.media3.exoplayer.offline

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.common.MediaItem
import androidx.media3.datasource.DataSource
import androidx.media3.exoplayer.RenderersFactory
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.extractor.ExtractorsFactory
import java.io.IOException

class DownloadHelper private constructor(private val mediaItem: MediaItem) {
    interface Callback {
        fun onPrepared(helper: DownloadHelper)

        fun onPrepareError(helper: DownloadHelper, e: IOException)
    }

    /** A single-URI item has nothing to load first; the callback comes on the main looper. */
    fun prepare(callback: Callback) {
        Handler(Looper.getMainLooper()).post { callback.onPrepared(this) }
    }

    /** Nothing is held for a single-URI item, so there is nothing to release. */
    fun release() {}

    /**
     * Drops data here, while Media3 stores it in the request it returns.
     */
    fun getDownloadRequest(id: String, data: ByteArray?): DownloadRequest =
        DownloadRequest(id, mediaItem.localConfiguration!!.uri)

    companion object {
        // Ignores renderersFactory and dataSourceFactory, which Media3 uses to prepare adaptive
        // streams such as HLS.
        @JvmStatic
        fun forMediaItem(
            context: Context,
            mediaItem: MediaItem,
            renderersFactory: RenderersFactory?,
            dataSourceFactory: DataSource.Factory?,
        ): DownloadHelper = DownloadHelper(mediaItem)

        @JvmStatic
        fun createMediaSource(request: DownloadRequest, dataSourceFactory: DataSource.Factory): MediaSource =
            DefaultMediaSourceFactory(dataSourceFactory, ExtractorsFactory.EMPTY)
                .createMediaSource(MediaItem.fromUri(request.uri.toString()))
    }
}
