// Stand-in for Media3's LRU cache evictor (an outside class known only by its minified name d2.s_2):
// after a commit, deletes the least recently used cached files until the rest fit in maxBytes.
package d2

import androidx.media3.datasource.cache.CacheEvictor
import java.io.File

class s_2(private val maxBytes: Long) : CacheEvictor {
    override fun onCacheCommitted(files: List<File>) {
        var total = files.sumOf { it.length() }
        for (file in files.sortedBy { it.lastModified() }) {
            if (total <= maxBytes) break
            total -= file.length()
            file.delete()
        }
    }
}
