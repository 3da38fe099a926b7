// Stand-in for Media3's androidx.media3.exoplayer.offline.DownloadManager: keeps the download
// index, runs up to its parallel limit of downloads on the downloader factory's executor (each
// reads its URI through the CacheDataSource.Factory, which writes it into the cache), and tells
// its listeners on the main looper.
package androidx.media3.exoplayer.offline

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.media3.datasource.DataSpec
import java.util.concurrent.CopyOnWriteArrayList

/**
 * Has no requirements, so onWaitingForRequirementsChanged is never called, whereas Media3 waits
 * for a network by default.
 */
class DownloadManager(
    context: Context,
    val downloadIndex: DefaultDownloadIndex,
    private val downloaderFactory: DefaultDownloaderFactory,
) {
    interface Listener {
        fun onDownloadChanged(downloadManager: DownloadManager, download: Download, e: Exception?) {}

        fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {}

        fun onDownloadsPausedChanged(downloadManager: DownloadManager, paused: Boolean) {}

        fun onWaitingForRequirementsChanged(downloadManager: DownloadManager, waiting: Boolean) {}

        /** Idle: nothing running or queued. */
        fun onIdle(downloadManager: DownloadManager) {}

        fun onInitialized(downloadManager: DownloadManager) {}
    }

    private val handler = Handler(Looper.getMainLooper())
    private val listeners = CopyOnWriteArrayList<Listener>()

    /** Id to the token of its running read; a read whose token is gone stops. */
    private val running = HashMap<String, Any>()
    private var maxParallelDownloads = 3

    @Volatile
    var downloadsPaused = false
        private set

    init {
        handler.post { listeners.forEach { it.onInitialized(this) } }
    }

    /** Sets the parallel limit. */
    fun setMaxParallelDownloads(maxParallelDownloads: Int) {
        this.maxParallelDownloads = maxParallelDownloads
        startNext()
    }

    fun addListener(listener: Listener) {
        listeners += listener
    }

    fun removeListener(listener: Listener) {
        listeners -= listener
    }

    @Synchronized
    fun addDownload(request: DownloadRequest, stopReason: Int = 0) {
        running.remove(request.id)
        update(Download(request, if (stopReason == 0) Download.STATE_QUEUED else Download.STATE_STOPPED), null)
        startNext()
    }

    @Synchronized
    fun removeDownload(id: String) {
        running.remove(id)
        // Drops the entry without deleting its cached bytes; Media3 deletes the content from the
        // cache before it reports the removal.
        val download = downloadIndex.remove(id) ?: return
        val removed = download.copy(state = Download.STATE_REMOVING)
        handler.post { listeners.forEach { it.onDownloadRemoved(this, removed) } }
        startNext()
    }

    @Synchronized
    fun removeAllDownloads() {
        downloadIndex.getDownloads().use { while (it.moveToNext()) removeDownload(it.download.request.id) }
    }

    fun pauseDownloads() = setPaused(true)

    fun resumeDownloads() = setPaused(false)

    @Synchronized
    private fun setPaused(paused: Boolean) {
        if (downloadsPaused == paused) return
        downloadsPaused = paused
        // Running reads stop; their downloads go back to queued when the read ends.
        if (paused) running.clear()
        handler.post { listeners.forEach { it.onDownloadsPausedChanged(this, paused) } }
        startNext()
    }

    private fun update(download: Download, finalException: Exception?) {
        downloadIndex.put(download)
        handler.post { listeners.forEach { it.onDownloadChanged(this, download, finalException) } }
    }

    @Synchronized
    private fun startNext() {
        if (downloadsPaused) return
        downloadIndex.getDownloads().use { cursor ->
            while (running.size < maxParallelDownloads && cursor.moveToNext()) {
                val download = cursor.download
                if (download.state != Download.STATE_QUEUED) continue
                val token = Any()
                running[download.request.id] = token
                update(download.copy(state = Download.STATE_DOWNLOADING, bytesDownloaded = 0), null)
                downloaderFactory.executor.execute { read(download.request, token) }
            }
        }
    }

    @Synchronized
    private fun isCurrent(id: String, token: Any) = running[id] === token

    /** Reads the request's URI to its end through the cache, counting the bytes. */
    private fun read(request: DownloadRequest, token: Any) {
        var length = -1L
        var bytes = 0L
        var error: Exception? = null
        try {
            val source = downloaderFactory.cacheDataSourceFactory.createDataSource()
            try {
                length = source.open(DataSpec(request.uri))
                val buffer = ByteArray(64 * 1024)
                while (isCurrent(request.id, token)) {
                    val n = source.read(buffer, 0, buffer.size)
                    if (n == -1) break
                    bytes += n
                    synchronized(this) {
                        if (isCurrent(request.id, token)) {
                            downloadIndex.put(Download(request, Download.STATE_DOWNLOADING, length, bytes))
                        }
                    }
                }
            } finally {
                source.close()
            }
        } catch (e: Exception) {
            // A failure is final at once here; Media3 retries a failed download up to its minimum
            // retry count before STATE_FAILED.
            error = e
        }
        synchronized(this) {
            if (isCurrent(request.id, token)) {
                running.remove(request.id)
                val state = if (error == null) Download.STATE_COMPLETED else Download.STATE_FAILED
                update(Download(request, state, if (error == null) bytes else length, bytes), error)
            } else {
                // Paused or removed while reading: a download still in the index is queued again.
                val download = downloadIndex.getDownload(request.id)
                if (download != null && download.state == Download.STATE_DOWNLOADING && !running.containsKey(request.id)) {
                    update(download.copy(state = Download.STATE_QUEUED), null)
                }
            }
            startNext()
            if (running.isEmpty()) handler.post { listeners.forEach { it.onIdle(this) } }
        }
    }
}
