// Stand-in for Media3's androidx.media3.datasource.cache.CacheEvictor: told of the cached files
// after each commit, and may delete some.
package androidx.media3.datasource.cache

import java.io.File

/**
 * Media3's evictor gets callbacks for each span instead.
 */
interface CacheEvictor {
    fun onCacheCommitted(files: List<File>)
}
