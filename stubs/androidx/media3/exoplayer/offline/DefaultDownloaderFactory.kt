// Stand-in for Media3's androidx.media3.exoplayer.offline.DefaultDownloaderFactory: the cache data
// source a download reads through and the executor it runs on.
package androidx.media3.exoplayer.offline

import androidx.media3.datasource.cache.CacheDataSource
import java.util.concurrent.Executor

/**
 * Has no createDownloader, unlike Media3's factory.
 */
class DefaultDownloaderFactory(
    internal val cacheDataSourceFactory: CacheDataSource.Factory,
    internal val executor: Executor,
)
