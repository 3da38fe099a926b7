// Stand-in for Media3's androidx.media3.datasource.cache.NoOpCacheEvictor: never evicts.
package androidx.media3.datasource.cache

import java.io.File

class NoOpCacheEvictor : CacheEvictor {
    override fun onCacheCommitted(files: List<File>) = Unit
}
