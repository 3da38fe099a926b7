// Stand-in for Media3's androidx.media3.datasource.cache.Cache: whole resources kept as files,
// each under its key.
package androidx.media3.datasource.cache

import java.io.File

/**
 * Works in whole files only; Media3's Cache works in spans.
 */
interface Cache {
    /** The file of the resource under [key] when it is fully cached, else null. */
    fun getCachedFile(key: String): File?

    /** A new file to write the resource under [key] into; [commitFile] makes it the cached one. */
    fun startFile(key: String): File

    fun commitFile(key: String, file: File)
}
