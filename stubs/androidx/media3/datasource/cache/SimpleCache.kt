// Stand-in for Media3's androidx.media3.datasource.cache.SimpleCache: keeps each resource as one
// file in its folder, named by a hash of its key. One instance per folder in the process.
package androidx.media3.datasource.cache

import androidx.media3.database.DatabaseProvider
import java.io.File
import java.io.IOException
import java.security.MessageDigest

class SimpleCache(
    private val folder: File,
    private val evictor: CacheEvictor,
    // The index is the folder itself here; the provider is taken as Media3's constructor takes it.
    @Suppress("UNUSED_PARAMETER") databaseProvider: DatabaseProvider,
) : Cache {
    init {
        // No release method here frees the folder, unlike Media3's release, so a second instance
        // for the same folder always fails in this process.
        synchronized(lockedFolders) {
            check(lockedFolders.add(folder.absoluteFile.normalize().path)) {
                "A SimpleCache already uses the folder $folder"
            }
        }
        folder.mkdirs()
    }

    override fun getCachedFile(key: String): File? =
        fileOf(key).takeIf { it.isFile }?.also { it.setLastModified(System.currentTimeMillis()) }

    override fun startFile(key: String): File = File.createTempFile(nameOf(key), ".part", folder)

    @Synchronized
    override fun commitFile(key: String, file: File) {
        if (!file.renameTo(fileOf(key))) throw IOException("Cannot commit $file")
        evictor.onCacheCommitted(folder.listFiles { f -> f.name.endsWith(SUFFIX) }.orEmpty().toList())
    }

    private fun fileOf(key: String) = File(folder, nameOf(key) + SUFFIX)

    private fun nameOf(key: String) =
        MessageDigest.getInstance("SHA-256").digest(key.toByteArray()).joinToString("") { "%02x".format(it) }

    private companion object {
        const val SUFFIX = ".v"
        val lockedFolders = HashSet<String>()
    }
}
