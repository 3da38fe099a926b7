// Stand-in for Media3's androidx.media3.exoplayer.offline.DefaultDownloadIndex: the downloads by
// id, in the order they were added (kept in memory by this stand-in).
package androidx.media3.exoplayer.offline

import androidx.media3.database.DatabaseProvider

/**
 * Ignores databaseProvider and keeps downloads in memory; Media3 stores them in a database.
 */
class DefaultDownloadIndex(@Suppress("unused") databaseProvider: DatabaseProvider) {
    private val downloads = LinkedHashMap<String, Download>()

    @Synchronized
    fun getDownload(id: String): Download? = downloads[id]

    @Synchronized
    fun getDownloads(): DownloadCursor = DownloadCursor(downloads.values.toList())

    @Synchronized
    internal fun put(download: Download) {
        downloads[download.request.id] = download
    }

    @Synchronized
    internal fun remove(id: String): Download? = downloads.remove(id)
}
