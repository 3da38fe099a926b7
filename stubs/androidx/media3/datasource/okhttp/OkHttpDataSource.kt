// Stand-in for Media3's OkHttpDataSource: reads a DataSpec's URI through the OkHttp client and
// tells its TransferListener of each transfer.
package androidx.media3.datasource.okhttp

import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.TransferListener
import java.io.IOException
import okhttp3.Call
import okhttp3.Request
import okhttp3.Response

class OkHttpDataSource private constructor(
    private val callFactory: Call.Factory,
    private val listener: TransferListener?,
) : DataSource {
    private var dataSpec: DataSpec? = null
    private var response: Response? = null

    override fun open(dataSpec: DataSpec): Long {
        // Requests the whole body and skips to the position; Media3's sends a Range header
        // instead.
        val response = callFactory.newCall(Request.Builder().url(dataSpec.uri.toString()).build()).execute()
        // Media3's throws for any status outside 200 to 299, not only for 400 and up.
        if (response.code >= 400) {
            val body = response.use { it.body!!.bytes() }
            throw HttpDataSource.InvalidResponseCodeException(response.code, response.message, body, dataSpec)
        }
        this.response = response
        this.dataSpec = dataSpec
        response.body!!.byteStream().skipNBytes(dataSpec.position)
        listener?.onTransferStart(this, dataSpec, true)
        val length = response.body!!.contentLength().takeIf { it >= 0 } ?: return -1
        return length - dataSpec.position
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        val spec = dataSpec ?: throw IOException("Not open")
        val read = response!!.body!!.byteStream().read(buffer, offset, length)
        if (read > 0) listener?.onBytesTransferred(this, spec, true, read)
        return read
    }

    override fun getUri(): Uri? = dataSpec?.uri

    override fun close() {
        val spec = dataSpec ?: return
        dataSpec = null
        response?.close()
        response = null
        listener?.onTransferEnd(this, spec, true)
    }

    class Factory(private val callFactory: Call.Factory) : DataSource.Factory {
        private var listener: TransferListener? = null

        fun setTransferListener(listener: TransferListener): Factory = apply { this.listener = listener }

        override fun createDataSource(): DataSource = OkHttpDataSource(callFactory, listener)
    }
}
