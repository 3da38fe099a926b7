// Stand-in for Media3's androidx.media3.datasource.cache.CacheDataSource: reads a fully cached
// resource from the cache, else reads upstream while writing into the cache (when a sink is set),
// committing when the read reaches the end.
package androidx.media3.datasource.cache

import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import java.io.FileInputStream
import java.io.IOException
import java.io.InputStream

/**
 * A read that starts past zero goes upstream without caching here, while Media3's caches partial
 * spans at any position.
 */
class CacheDataSource(
    private val cache: Cache,
    private val upstream: DataSource,
    private val sink: CacheDataSink?,
    private val flags: Int,
) : DataSource {
    private var uri: Uri? = null
    private var cached: InputStream? = null
    private var writing: CacheDataSink? = null
    private var upstreamOpen = false

    override fun open(dataSpec: DataSpec): Long {
        uri = dataSpec.uri
        val file = cache.getCachedFile(dataSpec.key ?: dataSpec.uri.toString())
        if (file != null) {
            try {
                cached = FileInputStream(file).also { it.skipNBytes(dataSpec.position) }
                return file.length() - dataSpec.position
            } catch (e: IOException) {
                if (flags and FLAG_IGNORE_CACHE_ON_ERROR == 0) throw e
            }
        }
        val length = upstream.open(dataSpec)
        upstreamOpen = true
        // Only a read from the start holds the whole resource.
        if (sink != null && dataSpec.position == 0L) {
            sink.open(dataSpec)
            writing = sink
        }
        return length
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        cached?.let { return it.read(buffer, offset, length) }
        val read = upstream.read(buffer, offset, length)
        val sink = writing ?: return read
        if (read > 0) {
            sink.write(buffer, offset, read)
        } else if (read == -1) {
            writing = null
            sink.close()
        }
        return read
    }

    override fun getUri(): Uri? = uri

    override fun close() {
        uri = null
        cached?.close()
        cached = null
        // An interrupted write is dropped here, whereas Media3 commits the bytes written so far as
        // a span.
        writing?.discard()
        writing = null
        if (upstreamOpen) {
            upstreamOpen = false
            upstream.close()
        }
    }

    class Factory : DataSource.Factory {
        private var cache: Cache? = null
        private var upstreamFactory: DataSource.Factory? = null
        private var sinkFactory: CacheDataSink.Factory? = null
        private var flags = 0

        fun setCache(cache: Cache): Factory = apply { this.cache = cache }

        fun setUpstreamDataSourceFactory(factory: DataSource.Factory?): Factory = apply { upstreamFactory = factory }

        fun setCacheWriteDataSinkFactory(factory: CacheDataSink.Factory?): Factory = apply { sinkFactory = factory }

        fun setFlags(flags: Int): Factory = apply { this.flags = flags }

        override fun createDataSource(): DataSource = CacheDataSource(
            checkNotNull(cache) { "No cache set" },
            checkNotNull(upstreamFactory) { "No upstream factory set" }.createDataSource(),
            sinkFactory?.createDataSink(),
            flags,
        )
    }

    /**
     * Media3 also defines FLAG_BLOCK_ON_CACHE and FLAG_IGNORE_CACHE_FOR_UNSET_LENGTH_REQUESTS.
     */
    companion object {
        /** On an error reading the cache, read upstream instead. */
        const val FLAG_IGNORE_CACHE_ON_ERROR = 2
    }
}
