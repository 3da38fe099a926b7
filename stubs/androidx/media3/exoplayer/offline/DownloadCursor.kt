// Stand-in for Media3's androidx.media3.exoplayer.offline.DownloadCursor: walks the downloads of
// an index.
package androidx.media3.exoplayer.offline

import java.io.Closeable

/**
 * Moves only forward, unlike Media3's cursor.
 */
class DownloadCursor(private val downloads: List<Download>) : Closeable {
    private var position = -1

    val download: Download
        get() = downloads[position]

    fun moveToNext(): Boolean = ++position < downloads.size

    override fun close() {}
}
