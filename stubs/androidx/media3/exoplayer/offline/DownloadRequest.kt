// Stand-in for Media3's androidx.media3.exoplayer.offline.DownloadRequest: what to download (an id
// and the media URI).
package androidx.media3.exoplayer.offline

import android.net.Uri

class DownloadRequest(val id: String, val uri: Uri)
