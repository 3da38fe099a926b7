// Stand-in for Media3's androidx.media3.exoplayer.offline.DownloadService: a Service whose static
// senders start it with an Intent carrying an action and its data; onStartCommand hands the
// action to getDownloadManager() and keeps the foreground notification up while downloads run.
package androidx.media3.exoplayer.offline

import android.app.Notification
import android.app.Service
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.IBinder
import androidx.media3.exoplayer.scheduler.Scheduler

abstract class DownloadService(private val foregroundNotificationId: Int) : Service() {
    private var listener: DownloadManager.Listener? = null

    abstract fun getDownloadManager(): DownloadManager

    /**
     * Never called here; Media3 uses the scheduler to restart the service when requirements are
     * met.
     */
    abstract fun getScheduler(): Scheduler?

    abstract fun getForegroundNotification(downloads: List<Download>, notMetRequirements: Int): Notification

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val manager = getDownloadManager()
        if (listener == null) {
            listener = object : DownloadManager.Listener {
                override fun onDownloadChanged(downloadManager: DownloadManager, download: Download, e: Exception?) =
                    updateNotification()

                override fun onDownloadRemoved(downloadManager: DownloadManager, download: Download) = updateNotification()

                override fun onDownloadsPausedChanged(downloadManager: DownloadManager, paused: Boolean) = updateNotification()
            }.also { manager.addListener(it) }
        }
        when (intent?.action) {
            ACTION_ADD_DOWNLOAD -> manager.addDownload(
                DownloadRequest(intent.getStringExtra(KEY_ID)!!, Uri.parse(intent.getStringExtra(KEY_URI))),
                intent.getIntExtra(KEY_STOP_REASON, 0),
            )
            ACTION_REMOVE_DOWNLOAD -> manager.removeDownload(intent.getStringExtra(KEY_ID)!!)
            ACTION_REMOVE_ALL_DOWNLOADS -> manager.removeAllDownloads()
            ACTION_PAUSE_DOWNLOADS -> manager.pauseDownloads()
            ACTION_RESUME_DOWNLOADS -> manager.resumeDownloads()
        }
        updateNotification()
        // Never calls stopSelf, while Media3 stops the service once it has no work left.
        return START_STICKY
    }

    override fun onDestroy() {
        listener?.let { getDownloadManager().removeListener(it) }
        super.onDestroy()
    }

    /** Shows the notification for the queued and running downloads, or takes it down when none. */
    private fun updateNotification() {
        val downloads = mutableListOf<Download>()
        getDownloadManager().downloadIndex.getDownloads().use { cursor ->
            while (cursor.moveToNext()) {
                val state = cursor.download.state
                if (state == Download.STATE_QUEUED || state == Download.STATE_DOWNLOADING) downloads += cursor.download
            }
        }
        if (downloads.isEmpty()) {
            @Suppress("DEPRECATION")
            stopForeground(true)
        } else {
            // Always passes 0 as notMetRequirements and posts for any id, even 0, which Media3
            // takes to mean no foreground notification.
            startForeground(foregroundNotificationId, getForegroundNotification(downloads, 0))
        }
    }

    companion object {
        private const val ACTION_INIT = "androidx.media3.exoplayer.downloadService.action.INIT"
        private const val ACTION_ADD_DOWNLOAD = "androidx.media3.exoplayer.downloadService.action.ADD_DOWNLOAD"
        private const val ACTION_REMOVE_DOWNLOAD = "androidx.media3.exoplayer.downloadService.action.REMOVE_DOWNLOAD"
        private const val ACTION_REMOVE_ALL_DOWNLOADS = "androidx.media3.exoplayer.downloadService.action.REMOVE_ALL_DOWNLOADS"
        private const val ACTION_PAUSE_DOWNLOADS = "androidx.media3.exoplayer.downloadService.action.PAUSE_DOWNLOADS"
        private const val ACTION_RESUME_DOWNLOADS = "androidx.media3.exoplayer.downloadService.action.RESUME_DOWNLOADS"
        private const val KEY_ID = "content_id"
        private const val KEY_URI = "uri"
        private const val KEY_STOP_REASON = "stop_reason"

        private fun send(context: Context, cls: Class<out DownloadService>, action: String, foreground: Boolean, data: Intent.() -> Unit = {}) {
            val intent = Intent(context, cls).setAction(action).apply(data)
            if (foreground && Build.VERSION.SDK_INT >= 26) context.startForegroundService(intent) else context.startService(intent)
        }

        @JvmStatic
        fun sendAddDownload(context: Context, cls: Class<out DownloadService>, request: DownloadRequest, stopReason: Int, foreground: Boolean) =
            send(context, cls, ACTION_ADD_DOWNLOAD, foreground) {
                putExtra(KEY_ID, request.id).putExtra(KEY_URI, request.uri.toString()).putExtra(KEY_STOP_REASON, stopReason)
            }

        @JvmStatic
        fun sendRemoveDownload(context: Context, cls: Class<out DownloadService>, id: String, foreground: Boolean) =
            send(context, cls, ACTION_REMOVE_DOWNLOAD, foreground) { putExtra(KEY_ID, id) }

        @JvmStatic
        fun sendRemoveAllDownloads(context: Context, cls: Class<out DownloadService>, foreground: Boolean) =
            send(context, cls, ACTION_REMOVE_ALL_DOWNLOADS, foreground)

        @JvmStatic
        fun sendPauseDownloads(context: Context, cls: Class<out DownloadService>, foreground: Boolean) =
            send(context, cls, ACTION_PAUSE_DOWNLOADS, foreground)

        /** Starts the service (its manager runs what is queued). */
        @JvmStatic
        fun start(context: Context, cls: Class<out DownloadService>) = send(context, cls, ACTION_INIT, false)

        /**
         * Takes no foreground flag and always uses startService, unlike Media3's overload with
         * one.
         */
        @JvmStatic
        fun sendResumeDownloads(context: Context, cls: Class<out DownloadService>) = send(context, cls, ACTION_RESUME_DOWNLOADS, false)
    }
}
