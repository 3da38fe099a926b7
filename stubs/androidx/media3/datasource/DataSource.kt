// Stand-in for Media3's androidx.media3.datasource.DataSource: reads the bytes a DataSpec names.
package androidx.media3.datasource

import android.net.Uri
import java.io.IOException

/**
 * Lacks Media3's addTransferListener and getResponseHeaders.
 */
interface DataSource {
    /** Opens the source and returns the length, or -1 when it is not known. */
    @Throws(IOException::class)
    fun open(dataSpec: DataSpec): Long

    /** Reads up to [length] bytes; -1 at the end of the input. */
    @Throws(IOException::class)
    fun read(buffer: ByteArray, offset: Int, length: Int): Int

    fun getUri(): Uri?

    @Throws(IOException::class)
    fun close()

    fun interface Factory {
        fun createDataSource(): DataSource
    }
}
