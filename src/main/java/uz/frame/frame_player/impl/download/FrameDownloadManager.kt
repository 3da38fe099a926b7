/*
 * Runs Media3 downloads for the player: media is fetched through a cache with no eviction, and the
 * download index lives in the given database. Start, pause, resume and removal are handed to
 * FrameDownloadService, and each download's id comes from the configuration's id provider for its
 * URL. Events from the DownloadManager and the DownloadNotificationManager go through one
 * ListenerRelay to the registered MediaDownloadListeners. Most fields are lazy, so the init
 * block's first use of downloadManager builds the cache data source factory and the cache; the
 * tracker is built from that same manager. createMediaSource plays from the cache when the URL has
 * a stored download.
 */
package uz.frame.frame_player.impl.download

import android.annotation.SuppressLint
import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadHelper
import androidx.media3.database.DatabaseProvider
import androidx.media3.exoplayer.offline.DefaultDownloadIndex
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheDataSink
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.extractor.ExtractorsFactory
import androidx.media3.exoplayer.RenderersFactory
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import androidx.media3.exoplayer.offline.DefaultDownloaderFactory
import androidx.media3.exoplayer.offline.DownloadCursor
import androidx.media3.exoplayer.offline.Download
import syromex.plugin.SyroMexConfiguration
import download.MediaDownload
import download.MediaDownloadManager
import download.MediaDownloadManager.MediaDownloadListener
import extensions.awaitPrepare
import notification.NotificationCallback
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asExecutor
import kotlinx.coroutines.launch
import java.io.File

/**
 * Concurrency and URL-to-id mapping both come from configuration, so the same URL must map to the
 * same id for lookup, stop and playback to find a download.
 */
@SuppressLint("UnsafeOptInUsageError")
class FrameDownloadManager(
    private val context: Context,
    private val databaseProvider: DatabaseProvider,
    private val upstreamDataSourceFactory: DataSource.Factory,
    private val renderersFactory: RenderersFactory,
    private val configuration: SyroMexConfiguration.DownloadSettings,
) : MediaDownloadManager, NotificationCallback {
    /**
     * With SupervisorJob, one failed launch does not cancel this scope, so later startDownload()
     * calls still run.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    /**
     * Created eagerly, before the init block, because init registers it with both the download
     * manager and the tracker.
     */
    private val listeners = ListenerRelay()

    /**
     * Media3 allows one SimpleCache per directory, so a second instance of this class in one
     * process fails when it first touches the cache.
     */
    private val cache: Cache by lazy { createCache() }

    private val cacheDataSourceFactory: CacheDataSource.Factory by lazy { createCacheDataSourceFactory() }

    private val downloadManager: DownloadManager by lazy { buildDownloadManager() }

    private val tracker: DownloadNotificationManager by lazy { buildTracker() }

    private val mediaSourceFactory: DefaultMediaSourceFactory by lazy { buildMediaSourceFactory() }

    override val downloadManagerState: DownloadManager
        get() = downloadManager

    /**
     * Touching downloadManager here forces the whole lazy chain (downloadManager, then
     * cacheDataSourceFactory, then cache) at construction, not on first call.
     */
    init {
        downloadManager.addListener(listeners)
        tracker.addListener(listeners)
    }

    private fun buildDownloadManager(): DownloadManager {
        return DownloadManager(
            context,
            DefaultDownloadIndex(databaseProvider),
            DefaultDownloaderFactory(cacheDataSourceFactory, Dispatchers.Default.asExecutor())
        ).apply {
            setMaxParallelDownloads(configuration.concurrentDownloads)
        }
    }

    private fun createCache(): Cache {
        // NoOpCacheEvictor keeps everything, so downloaded bytes under
        // cacheDir/media_cache/download stay until the download is removed.
        return SimpleCache(
            File(context.cacheDir.absolutePath + "/media_cache", "download"),
            NoOpCacheEvictor(),
            databaseProvider
        )
    }

    private fun createCacheDataSourceFactory(): CacheDataSource.Factory {
        val sinkFactory = CacheDataSink.Factory()
            .setCache(cache)
            .setFragmentSize(5 * 1024 * 1024)
        return CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(upstreamDataSourceFactory)
            .setCacheWriteDataSinkFactory(sinkFactory)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }

    private fun buildMediaSourceFactory(): DefaultMediaSourceFactory {
        // Used only for items with no stored download, and reads through the same cache as
        // downloads.
        return DefaultMediaSourceFactory(cacheDataSourceFactory, ExtractorsFactory.EMPTY)
    }

    private fun buildTracker(): DownloadNotificationManager {
        return DownloadNotificationManager(downloadManager)
    }

    private fun findDownloadByUrl(url: String): Download? {
        // The index returns null when no download has this id.
        val id = configuration.mediaDownloadIdProvider.getId(url)
        return downloadManager.downloadIndex.getDownload(id)
    }

    private fun DownloadCursor.collectDownloads(): List<Download> {
        val list = mutableListOf<Download>()
        // A fresh cursor sits before the first row, so the loop visits every row once; the caller
        // closes it.
        while (moveToNext()) {
            list.add(download)
        }
        return list
    }

    // Forwards download manager and notification events to the registered listeners.
    inner class ListenerRelay : DownloadManager.Listener,
        DownloadNotificationManager.DownloadListener {
        private val listeners = mutableListOf<MediaDownloadListener>()
        /**
         * Relay-originated events (tracker updates and errors) are delivered on the main thread;
         * immediate skips a dispatch when already on it.
         */
        private val scope = CoroutineScope(Dispatchers.Main.immediate + SupervisorJob())

        override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) {
            // The notification is refreshed before listeners hear of the removal; when the index
            // is then empty the tracker is reset.
            tracker.refresh()
            listeners.forEach { listener ->
                listener.onDownloadRemoved(MediaDownload.from(download))
            }
            if (getDownloads().isEmpty()) {
                tracker.reset()
            }
        }

        /**
         * e is non-null only when the download ended in failure.
         */
        override fun onDownloadChanged(downloadManager: DownloadManager, download: Download, e: Exception?) {
            tracker.refresh()
            listeners.forEach { listener ->
                listener.onDownloadChanged(MediaDownload.from(download), e)
            }
        }

        override fun onDownloadsPausedChanged(downloadManager: DownloadManager, paused: Boolean) {
            tracker.setPaused(paused)
            listeners.forEach { listener -> listener.onDownloadsPausedChanged(paused) }
        }

        override fun onWaitingForRequirementsChanged(downloadManager: DownloadManager, waiting: Boolean) {
            listeners.forEach { listener -> listener.onWaitingForRequirementsChanged(waiting) }
        }

        override fun onIdle(downloadManager: DownloadManager) {
            listeners.forEach { listener -> listener.onIdle() }
        }

        override fun onInitialized(downloadManager: DownloadManager) {
            tracker.refresh()
        }

        /**
         * Tracker events come from outside the main scope, so they are relaunched onto it and
         * passed on with no exception.
         */
        override fun onDownloadChanged(download: MediaDownload) {
            scope.launch {
                listeners.forEach { listener ->
                    listener.onDownloadChanged(download, null)
                }
            }
        }

        fun addListener(listener: MediaDownloadListener) {
            listeners += listener
            // Tracker updates stopped by removing the last listener start again.
            tracker.addListener(this)
        }

        fun notifyError(error: Throwable) {
            scope.launch {
                listeners.forEach { it.onError(error) }
            }
        }

        fun removeListener(listener: MediaDownloadListener) {
            // Only the tracker link is dropped here; the relay stays registered with the
            // DownloadManager.
            listeners -= listener
            if (listeners.isEmpty()) {
                tracker.removeListener(this)
            }
        }
    }

    override fun createMediaSource(mediaItem: MediaItem): MediaSource {
        // If the item has no local configuration, the safe call gives null and toString yields the
        // text "null", which is then looked up as a URL.
        val localUri = mediaItem.localConfiguration?.uri.toString()
        val download = findDownloadByUrl(localUri)
        return if (download != null) {
            // Builds the source from the stored request's URI and stream keys, read through the
            // cache factory.
            DownloadHelper.createMediaSource(download.request, cacheDataSourceFactory)
        } else {
            mediaSourceFactory.createMediaSource(mediaItem)
        }
    }

    override fun start() {
        FrameDownloadService.setDownloadsResumed(context, false)
    }

    override fun pauseDownloads() {
        // The manager's paused state is reported back through onDownloadsPausedChanged.
        FrameDownloadService.pauseDownloads(context, true)
    }

    override fun startDownload(url: String) {
        // The helper is created on the caller's thread; only preparation and request building run
        // on the Default scope.
        val mediaItem = MediaItem.fromUri(url)
        val helper =
            DownloadHelper.forMediaItem(context, mediaItem, renderersFactory, cacheDataSourceFactory)
        scope.launch {
            try {
                // Preparation loads enough of the media to pick tracks; any exception here or
                // below goes to listeners as an error on the main thread.
                helper.awaitPrepare()
                // Uses the same id the lookups use, with no extra data attached.
                val request = helper.getDownloadRequest(configuration.mediaDownloadIdProvider.getId(url), null)
                FrameDownloadService.addDownload(context, request, foregroundSupport = true)
            } catch (e: Exception) {
                listeners.notifyError(e)
            } finally {
                // Runs on success and failure, so the helper is always released.
                helper.release()
            }
        }
    }

    override fun addListener(listener: MediaDownloadListener) =
        listeners.addListener(listener)

    override fun removeListener(listener: MediaDownloadListener) =
        listeners.removeListener(listener)

    override fun getDownload(url: String): MediaDownload? =
        findDownloadByUrl(url)?.let { MediaDownload.from(it) }

    override fun isPaused(): Boolean =
        downloadManager.downloadsPaused

    override fun stopDownload(url: String) {
        // The id is computed from the URL alone; if no download has it, the removal has nothing to
        // act on.
        val id = configuration.mediaDownloadIdProvider.getId(url)
        FrameDownloadService.removeDownload(context, id, false)
    }

    override fun getDownloads(): List<MediaDownload> {
        // use closes the cursor even if reading throws; mapping happens after the cursor is
        // closed.
        return downloadManager.downloadIndex.getDownloads().use { it.collectDownloads() }.map { download ->
            MediaDownload.from(download)
        }
    }

    /**
     * Delegates to the service; the resulting state change reaches listeners through
     * onDownloadsPausedChanged.
     */
    override fun resumeDownloads() =
        FrameDownloadService.setDownloadsResumed(context, true)
}
