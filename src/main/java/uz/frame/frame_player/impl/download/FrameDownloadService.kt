/*
 * A media3 DownloadService whose download manager and foreground notification come from the
 * plugin's component container, with a PlatformScheduler to restart work when its requirements are
 * met later. The companion wraps DownloadService's static send helpers, so callers add, remove,
 * pause or resume downloads by sending intents to this service class. The base class then applies
 * those intents to the manager returned by getDownloadManager. getForegroundNotification passes
 * the current downloads together with the manager's paused flag to the notification factory.
 */
package uz.frame.frame_player.impl.download

import android.app.Notification
import android.content.Context
import androidx.media3.common.util.UnstableApi
import androidx.media3.exoplayer.offline.Download
import androidx.media3.exoplayer.offline.DownloadManager
import androidx.media3.exoplayer.offline.DownloadRequest
import androidx.media3.exoplayer.offline.DownloadService
import androidx.media3.exoplayer.scheduler.PlatformScheduler
import androidx.media3.exoplayer.scheduler.Scheduler
import syromex.plugin.SyroMexComponents

/**
 * The manager, scheduler and notification factory all come from SyroMexComponents, looked up on
 * each call rather than held here.
 */
@UnstableApi
class FrameDownloadService : DownloadService(
    // Foreground notification id
    1,
) {

    override fun getDownloadManager(): DownloadManager {
        val components = SyroMexComponents.getInstance(applicationContext)
        return components.downloadService.downloadManagerState
    }

    /**
     * PlatformScheduler runs through JobScheduler with job id 1; a new instance is built on each
     * call.
     */
    override fun getScheduler(): Scheduler? =
        PlatformScheduler(this, 1)

    override fun getForegroundNotification(
        downloads: List<Download>,
        notMetRequirements: Int,
    ): Notification {
        val components = SyroMexComponents.getInstance(applicationContext)
        val notificationFactory = components.downloadNotificationFactory
        // Goes through getDownloadManager so the paused flag comes from the same shared manager
        // the service runs.
        val downloadManager = getDownloadManager()

        val downloadsPaused = downloadManager.downloadsPaused

        return notificationFactory.createNotification(
            downloads, downloadsPaused
        )
    }

    @UnstableApi
    companion object DownloadServiceLauncher {

        /**
         * A stopReason of 0 is media3's "no stop reason", so the download may start as soon as
         * requirements allow. foregroundSupport tells the service whether it may start in the
         * foreground.
         */
        fun addDownload(
            context: Context,
            downloadRequest: DownloadRequest,
            stopReason: Int = 0,
            foregroundSupport: Boolean,
        ) {
            DownloadService.sendAddDownload(
                context,
                FrameDownloadService::class.java,
                downloadRequest,
                stopReason,
                foregroundSupport
            )
        }

        fun removeAllDownloads(
            context: Context,
            foregroundSupport: Boolean,
        ) {
            // Removes every download in the manager, not only those added through this launcher.
            DownloadService.sendRemoveAllDownloads(
                context, FrameDownloadService::class.java, foregroundSupport
            )
        }

        fun removeDownload(
            context: Context,
            id: String,
            foregroundSupport: Boolean,
        ) {
            DownloadService.sendRemoveDownload(
                context,
                FrameDownloadService::class.java,
                id,
                foregroundSupport,
            )
        }

        fun pauseDownloads(
            context: Context,
            foregroundSupport: Boolean,
        ) {
            DownloadService.sendPauseDownloads(
                context, FrameDownloadService::class.java, foregroundSupport
            )
        }

        /**
         * Only true sends a resume intent. False does not pause anything; it just starts the
         * service, which continues in whatever paused state the manager already has.
         */
        fun setDownloadsResumed(
            context: Context,
            downloadsResumed: Boolean,
        ) {
            if (downloadsResumed) {
                DownloadService.sendResumeDownloads(
                    context, FrameDownloadService::class.java
                )
            } else {
                DownloadService.start(
                    context, FrameDownloadService::class.java
                )
            }
        }
    }
}
