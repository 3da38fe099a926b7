// Stand-in for Media3's OkHttpDataSource (an outside class known only by its minified name e2.a_2):
// reads a DataSpec's URI through the HTTP client's newCall/enqueue and tells its TransferListener
// of each transfer.
package e2

import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.TransferListener
import java.io.IOException
import java.io.InterruptedIOException
import java.util.concurrent.CompletableFuture
import java.util.concurrent.ExecutionException
import net.jalvovia.Call
import net.jalvovia.Callback
import net.jalvovia.Request
import net.jalvovia.Response

class a_2 private constructor(
    private val callFactory: Call.CallFactory,
    private val listener: TransferListener?,
) : DataSource {
    private var dataSpec: DataSpec? = null
    private var response: Response? = null

    override fun open(dataSpec: DataSpec): Long {
        val response = execute(Request.Builder().url(dataSpec.uri.toString()).build())
        if (response.code() >= 400) {
            val body = response.use { it.body().readBytes() }
            throw HttpDataSource.InvalidResponseCodeException(response.code(), response.message(), body, dataSpec)
        }
        this.response = response
        this.dataSpec = dataSpec
        response.body().skipNBytes(dataSpec.position)
        listener?.onTransferStart(this, dataSpec, true)
        val length = response.headers()["Content-Length"]?.toLongOrNull() ?: return -1
        return length - dataSpec.position
    }

    override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
        val spec = dataSpec ?: throw IOException("Not open")
        val read = response!!.body().read(buffer, offset, length)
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

    /** Runs the call and waits for its callback. */
    private fun execute(request: Request): Response {
        val result = CompletableFuture<Response>()
        val call = callFactory.newCall(request)
        call.enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                result.complete(response)
            }

            override fun onFailure(call: Call, exception: IOException) {
                result.completeExceptionally(exception)
            }
        })
        try {
            return result.get()
        } catch (e: ExecutionException) {
            throw e.cause as IOException
        } catch (e: InterruptedException) {
            call.cancel()
            throw InterruptedIOException()
        }
    }

    /** The factory: b_2(callFactory), then c sets the transfer listener. */
    class b_2(private val callFactory: Call.CallFactory) : DataSource.Factory {
        private var listener: TransferListener? = null

        fun c(listener: TransferListener): b_2 = apply { this.listener = listener }

        override fun createDataSource(): DataSource = a_2(callFactory, listener)
    }
}
