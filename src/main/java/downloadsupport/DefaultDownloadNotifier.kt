/*
 * Builds an ongoing, low-importance notification for the download service. On API 26 and later it
 * ensures the channel exists each time. The text shows the count and the mean percent, or
 * "Paused". Downloads whose progress is unknown are left out of the mean.
 */
package downloadsupport

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import androidx.media3.exoplayer.offline.Download
import download.DownloadNotifier
import uz.frame.app.R

/** The download service's notification: how many downloads, their overall percent, or paused. */
class DefaultDownloadNotifier(private val context: Context) : DownloadNotifier {
    override fun createNotification(downloads: List<Download>, paused: Boolean): Notification {
        // Channels are required from API 26. Creating one with an id that already exists keeps the
        // existing channel, so calling this on every notification adds nothing.
        val builder = if (Build.VERSION.SDK_INT >= 26) {
            (context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).createNotificationChannel(
                NotificationChannel(CHANNEL_ID, "Downloads", NotificationManager.IMPORTANCE_LOW)
            )
            Notification.Builder(context, CHANNEL_ID)
        } else {
            @Suppress("DEPRECATION")
            Notification.Builder(context)
        }
        // Media3 gives a negative percent (unset) when progress is unknown. For example, 50, 100
        // and unknown average to 75.
        val percents = downloads.map { it.percentDownloaded }.filter { it >= 0 }
        // With no known percent the value is 0, rather than the average of an empty list.
        val percent = if (percents.isEmpty()) 0 else percents.average().toInt()
        val text = if (paused) "Paused" else "${downloads.size} downloading, $percent%"
        return builder
            .setSmallIcon(R.drawable.ic_download)
            .setContentTitle("Downloads")
            .setContentText(text)
            .setProgress(100, percent, percents.isEmpty() && !paused)
            .setOngoing(true)
            .build()
    }

    private companion object {
        const val CHANNEL_ID = "downloads"
    }
}
