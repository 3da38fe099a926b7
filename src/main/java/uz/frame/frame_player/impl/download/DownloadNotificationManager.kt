/*
 * Polls the media3 DownloadManager's index on a background coroutine and sends a MediaDownload
 * snapshot to each listener when a downloading item's percentage changes. Polling starts from
 * addListener, refresh or setPaused(false), but only with at least one listener, something
 * downloading or queued, downloads not paused, and no poll already running. It stops by itself
 * once nothing is downloading or queued, and cancelUpdates stops it early. lastProgress holds the
 * last percentage sent for each request id so unchanged values are not sent again, and reset
 * clears it. Listeners are called on an IO dispatcher thread.
 */
package uz.frame.frame_player.impl.download

import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import download.MediaDownload
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch

@UnstableApi
@Suppress("SameParameterValue")
class DownloadNotificationManager(
    private val downloadManager: DownloadManager,
    private val updateIntervalMs: Long = 1000L,
) {
    private var updateJob: Job? = null
    /**
     * SupervisorJob keeps a failure in one polling job from cancelling the scope, so later jobs
     * can still launch.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())
    /**
     * Keyed by request id; holds the percentDownloaded value last sent to listeners.
     */
    private val lastProgress = ConcurrentHashMap<String, Float>()
    /**
     * Copy-on-write lets the polling coroutine iterate while listeners are added or removed from
     * other threads.
     */
    private val listeners = CopyOnWriteArrayList<DownloadListener>()

    fun addListener(listener: DownloadListener) {
        listeners.addIfAbsent(listener)
        scheduleUpdates()
    }

    fun reset() {
        cancelUpdates()
        lastProgress.clear()
    }


    fun refresh() {
        scheduleUpdates()
    }

    private fun notifyProgressChanges() {
        downloadManager.downloadIndex.getDownloads().use { cursor ->
            while (cursor.moveToNext()) {
                val download = cursor.download
                val downloadId = download.request.id

                // Get current progress
                val currentProgress = download.percentDownloaded
                // -1 stands for a download without recorded progress
                val lastProgress = lastProgress[downloadId] ?: -1f

                // Notify only if progress actually changed
                if (currentProgress != lastProgress && download.state == Download.STATE_DOWNLOADING) {
                    this.lastProgress[downloadId] = currentProgress
                    notifyListeners(download)
                }
            }
        }
    }

    private fun notifyListeners(download: Download) {
        listeners.forEach { listener ->
            listener.onDownloadChanged(MediaDownload.from(download))
        }
    }

    /**
     * Scans the index only until the first downloading or queued entry; an empty index returns
     * false.
     */
    private fun hasActiveDownloads(): Boolean {
        return downloadManager.downloadIndex.getDownloads().use { cursor ->
            while (cursor.moveToNext()) {
                val download = cursor.download
                val isRunning = download.state == Download.STATE_DOWNLOADING
                val isQueued = download.state == Download.STATE_QUEUED
                if (isRunning || isQueued) return true
            }

            false
        }
    }

    private fun scheduleUpdates() {
        val hasActiveDownloads = hasActiveDownloads()
        // All four conditions must hold. The updateJob check keeps a second poll from starting
        // while one is running.
        if (updateJob == null && listeners.isNotEmpty() && hasActiveDownloads && !downloadManager.downloadsPaused) {
            updateJob = scope.launch {
                // The index is re-read every round, so the loop ends once nothing is downloading
                // or queued; delay is also where cancellation is usually seen.
                while (isActive && hasActiveDownloads()) {
                    notifyProgressChanges()
                    delay(updateIntervalMs)
                }
                // Clears the field only if it still points at this job, so a newer job launched
                // after cancelUpdates is not forgotten.
                if (updateJob == coroutineContext.job) updateJob = null
            }
        }
    }

    private fun cancelUpdates() {
        updateJob?.cancel()
        updateJob = null
    }

    /**
     * Removing the last listener stops polling, but stored progress is kept until reset.
     */
    fun removeListener(listener: DownloadListener) {
        listeners.remove(listener)
        // If no more listeners, cancel updates
        if (listeners.isEmpty()) {
            cancelUpdates()
        }
    }

    /**
     * Resuming restarts polling only if scheduleUpdates' conditions hold, including the manager
     * itself no longer being paused.
     */
    fun setPaused(paused: Boolean) {
        if(paused) {
            cancelUpdates()
        } else {
            scheduleUpdates()
        }
    }

    fun interface DownloadListener {

        fun onDownloadChanged(download: MediaDownload)
    }
}
