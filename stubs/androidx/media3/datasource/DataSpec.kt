// Stand-in for Media3's androidx.media3.datasource.DataSpec: what a DataSource is asked to read.
package androidx.media3.datasource

import android.net.Uri

class DataSpec(val uri: Uri, val position: Long = 0, val key: String? = null) {
    override fun toString() = "DataSpec($uri, $position)"
}
