// Stand-in for Media3's androidx.media3.common.MediaItem (Media3 is served by no registry here):
// a media item is its URI.
package androidx.media3.common

import android.net.Uri

class MediaItem private constructor(val localConfiguration: LocalConfiguration?) {
    /**
     * Holds only the URI, where Media3's configuration also carries the MIME type and more.
     */
    class LocalConfiguration(val uri: Uri)

    override fun toString() = "MediaItem(${localConfiguration?.uri})"

    companion object {
        @JvmStatic
        fun fromUri(uri: String): MediaItem = MediaItem(LocalConfiguration(Uri.parse(uri)))
    }
}
