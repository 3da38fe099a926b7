// Stand-in for Media3's androidx.media3.datasource.HttpDataSource: its error for an HTTP status of
// 400 or more, carrying the status and the response body.
package androidx.media3.datasource

import java.io.IOException

object HttpDataSource {
    /**
     * Lacks the header fields that Media3's exception carries.
     */
    class InvalidResponseCodeException(
        val responseCode: Int,
        val responseMessage: String?,
        val responseBody: ByteArray,
        val dataSpec: DataSpec,
    ) : IOException("Response code: $responseCode")
}
