/*
 * Turns DownloadHelper's callback-style prepare into a suspend call. The coroutine resumes once
 * with Unit on success, or with the reported IOException. If the waiting coroutine is cancelled, a
 * callback arriving later has no effect on it.
 */
package extensions

import androidx.media3.exoplayer.offline.DownloadHelper
import java.io.IOException
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/** Prepares the helper and suspends until it is prepared; throws the error it reports. */
suspend fun DownloadHelper.awaitPrepare() = suspendCancellableCoroutine { continuation ->
    prepare(object : DownloadHelper.Callback {
        // The helper calls exactly one of these two callbacks, so the continuation resumes once.
        override fun onPrepared(helper: DownloadHelper) = continuation.resume(Unit)

        override fun onPrepareError(helper: DownloadHelper, e: IOException) = continuation.resumeWithException(e)
    })
}
