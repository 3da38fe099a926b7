/*
 * Wires the media cache, the upstream data source, buffering limits and a player pool into a
 * single provider for playback. The cache, the cache-backed factory, the player builder and the
 * pool are all created lazily and at most once, so nothing touches disk until a cache-backed
 * source or a player is first needed. selectUpstreamFactory decides whether reads go through the
 * cache, and createMediaSource uses it to choose between an HLS and a progressive source. Players
 * from the pool share one builder, which already carries the progressive factory, the load
 * control, the bandwidth meter and the renderers factory.
 */
package app.player

import android.content.Context
import androidx.media3.exoplayer.hls.HlsMediaSource
import app.playback.PlaybackComponentProvider
import app.playback.PlayerBuilder
import app.playback.PlayerFactory
import androidx.media3.database.DatabaseIOException
import androidx.media3.database.DatabaseProvider
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.cache.Cache
import androidx.media3.datasource.cache.CacheDataSink
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.RenderersFactory
import java.io.File
import syromex.plugin.SyroMexConfiguration
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.source.ProgressiveMediaSource
import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.upstream.BandwidthMeter

internal class MediaSourceProvider(
    private val context: Context,
    private val databaseProvider: DatabaseProvider,
    private val upstreamDataSourceFactory: DataSource.Factory,
    private val bandwidthMeter: BandwidthMeter,
    private val renderersFactory: RenderersFactory,
    private val configuration: SyroMexConfiguration.BufferConfig
) : PlaybackComponentProvider {
    /**
     * Built on first access, so the SimpleCache directory is opened only when a cache-backed
     * factory is first used.
     */
    private val cache by lazy { createCache() }
    private val cacheDataSourceFactory by lazy { createCacheDataSourceFactory() }
    /**
     * Passes false for isHls, so this default factory reads through the cache whenever preferCache
     * is set.
     */
    private val progressiveFactory by lazy { ProgressiveMediaSource.Factory(selectUpstreamFactory(false)) }
    private val playerFactory by lazy { createPlayerFactory() }
    /**
     * Kept as a Lazy object rather than a delegate, so getPlayerPool reads it through .value.
     */
    private val playerPool = lazy { createPlayerPool() }

    private fun createCacheDataSourceFactory(): CacheDataSource.Factory {
        // Cached data is written in fragments of at most 5 * 1024 * 1024 = 5,242,880 bytes per
        // file.
        val cacheSinkFactory = CacheDataSink.Factory()
            .setCache(cache)
            .setFragmentSize(5L * 1024 * 1024)

        // With FLAG_IGNORE_CACHE_ON_ERROR, a failed cache read makes the source fall back to
        // upstream for the rest of that request instead of failing playback.
        return CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(upstreamDataSourceFactory)
            .setCacheWriteDataSinkFactory(cacheSinkFactory)
            .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)
    }

    /**
     * Files live under cacheDir/media_cache/player, and the least recently used entries are
     * evicted once the total exceeds cacheSizeBytes.
     */
    private fun createCache(): Cache = SimpleCache(
        File("${context.cacheDir.absolutePath}/media_cache", "player"),
        LeastRecentlyUsedCacheEvictor(configuration.cacheSizeBytes),
        databaseProvider
    )

    private fun createPlayerFactory(): PlayerBuilder {
        // Prioritizing time over size thresholds makes buffering follow the configured durations
        // even after the byte target is reached.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                configuration.minBufferMs,
                configuration.maxBufferMs,
                configuration.bufferForPlaybackMs,
                configuration.bufferForRebufferMs,
            )
            .setPrioritizeTimeOverSizeThresholds(true)
            .build()

        // setBandwidthMeter comes first because only ExoPlayerBuilder declares it; after that the
        // chain is typed as PlayerBuilder.
        return ExoPlayerBuilder(context)
            .setBandwidthMeter(bandwidthMeter)
            .setRenderersFactory(renderersFactory)
            .setMediaSourceFactory(progressiveFactory)
            .setLoadControl(loadControl)
    }

    /**
     * The pool's capacity is taken from configuration.threadCount.
     */
    private fun createPlayerPool(): PlayerFactory = PlayerPool(playerFactory, configuration.threadCount)

    /**
     * HLS requests always bypass the cache. For example, preferCache=true with isHls=false goes
     * through the cache, but isHls=true goes straight upstream.
     */
    private fun selectUpstreamFactory(isHls: Boolean): DataSource.Factory =
        if (configuration.preferCache && !isHls) cacheDataSourceFactory else upstreamDataSourceFactory

    override fun getPlayerPool(): PlayerFactory = playerPool.value

    @Throws(DatabaseIOException::class)
    override fun createMediaSource(
        mediaItem: MediaItem,
        isHls: Boolean
    ): MediaSource {
        // A missing localConfiguration makes the nullable uri render as "null", which fails the
        // suffix test and leads to a progressive source.
        val isHlsManifest = mediaItem.localConfiguration?.uri.toString().endsWith(".m3u8")
        val factory: MediaSource.Factory = when {
            // HLS needs both the caller's flag and a .m3u8 URI; isHls=true with an .mp4 URI gives
            // a progressive source, and that source still skips the cache.
            isHls && isHlsManifest -> {
                HlsMediaSource.Factory(selectUpstreamFactory(isHls))
                    .i(true)
            }

            else -> ProgressiveMediaSource.Factory(selectUpstreamFactory(isHls))
        }

        return factory.createMediaSource(mediaItem)
    }
}
