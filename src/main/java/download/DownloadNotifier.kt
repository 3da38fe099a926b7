/*
 * Given the current downloads and whether they are paused, returns the notification the download
 * service shows.
 */
package download

import android.app.Notification
import androidx.media3.exoplayer.offline.Download

/** Makes the download service's foreground notification. */
interface DownloadNotifier {
    fun createNotification(downloads: List<Download>, paused: Boolean): Notification
}
