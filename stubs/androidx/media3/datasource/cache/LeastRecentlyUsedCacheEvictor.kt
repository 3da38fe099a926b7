// Stand-in for Media3's androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor: after a
// commit, deletes the least recently used cached files until the rest fit in maxBytes.
package androidx.media3.datasource.cache

import java.io.File

class LeastRecentlyUsedCacheEvictor(private val maxBytes: Long) : CacheEvictor {
    /**
     * Evicts only after commits; Media3's evicts before writes too.
     */
    override fun onCacheCommitted(files: List<File>) {
        var total = files.sumOf { it.length() }
        for (file in files.sortedBy { it.lastModified() }) {
            if (total <= maxBytes) break
            total -= file.length()
            file.delete()
        }
    }
}
