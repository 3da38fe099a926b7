// Stand-in for Media3's androidx.media3.datasource.cache.CacheDataSink: writes what a read brings
// into a new cache file, committed on close.
package androidx.media3.datasource.cache

import androidx.media3.datasource.DataSpec
import java.io.File
import java.io.FileOutputStream

/**
 * Implements no DataSink interface, unlike Media3's. Its discard method has no Media3 counterpart.
 */
class CacheDataSink(private val cache: Cache) {
    private var key: String? = null
    private var file: File? = null
    private var output: FileOutputStream? = null

    fun open(dataSpec: DataSpec) {
        val key = dataSpec.key ?: dataSpec.uri.toString()
        val file = cache.startFile(key)
        this.key = key
        this.file = file
        output = FileOutputStream(file)
    }

    fun write(buffer: ByteArray, offset: Int, length: Int) {
        output!!.write(buffer, offset, length)
    }

    /** Commits the written resource. */
    fun close() {
        output?.close() ?: return
        output = null
        cache.commitFile(key!!, file!!)
    }

    /** Drops an incomplete write. */
    fun discard() {
        output?.close() ?: return
        output = null
        file!!.delete()
    }

    class Factory {
        private var cache: Cache? = null

        fun setCache(cache: Cache): Factory = apply { this.cache = cache }

        /** Each resource is one file here, so the fragment size is taken and not applied. */
        fun setFragmentSize(fragmentSize: Long): Factory = this

        fun createDataSink(): CacheDataSink = CacheDataSink(checkNotNull(cache) { "No cache set" })
    }
}
