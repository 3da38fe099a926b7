// Stand-in for the HTTP client (OkHttp's role; an outside class known only by its minified name
// zd.x_2). A call runs the interceptors in order, then the exchange over the JDK's
// HttpURLConnection, and answers through the Callback on its own thread.
package zd

import java.io.IOException
import java.io.InputStream
import java.io.UncheckedIOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.TreeMap
import kotlin.concurrent.thread
import net.jalvovia.Call
import net.jalvovia.Callback
import net.jalvovia.Interceptor
import net.jalvovia.Request
import net.jalvovia.Response

class x_2 private constructor(private val interceptors: List<Interceptor>) : Call.CallFactory {
    override fun newCall(request: Request): Call = RealCall(request)

    /** The builder: a adds an interceptor, c sets the key provider, d builds the client. */
    class a_2 {
        private val interceptors = mutableListOf<Interceptor>()
        private var keyProvider: b_2? = null

        fun a(interceptor: Interceptor): a_2 = apply { interceptors.add(interceptor) }

        fun c(keyProvider: b_2): a_2 = apply { this.keyProvider = keyProvider }

        fun d(): Call.CallFactory = x_2(interceptors.toList())
    }

    private inner class RealCall(private val request: Request) : Call {
        @Volatile
        private var canceled = false

        @Volatile
        private var connection: HttpURLConnection? = null

        override fun enqueue(callback: Callback) {
            thread(isDaemon = true, name = "x_2 ${request.url()}") {
                val response = try {
                    // Interceptor.proceed declares no IOException: the exchange wraps it in
                    // UncheckedIOException, unwrapped here.
                    Chain(0, request).proceed(request)
                } catch (e: UncheckedIOException) {
                    callback.onFailure(this, e.cause)
                    return@thread
                } catch (e: IOException) {
                    callback.onFailure(this, e)
                    return@thread
                }
                try {
                    callback.onResponse(this, response)
                } catch (e: IOException) {
                    callback.onFailure(this, e)
                }
            }
        }

        override fun cancel() {
            canceled = true
            connection?.disconnect()
        }

        private inner class Chain(private val index: Int, private val request: Request) : Interceptor.Chain {
            override fun request(): Request = request

            override fun call(): Call = this@RealCall

            override fun proceed(request: Request): Response =
                if (index < interceptors.size) {
                    interceptors[index].intercept(Chain(index + 1, request))
                } else {
                    try {
                        exchange(request)
                    } catch (e: IOException) {
                        throw UncheckedIOException(e)
                    }
                }
        }

        private fun exchange(request: Request): Response {
            if (canceled) throw IOException("Canceled")
            val connection = URL(request.url()).openConnection() as HttpURLConnection
            this.connection = connection
            connection.requestMethod = request.method()
            request.headers().forEach { (name, value) -> connection.setRequestProperty(name, value) }
            val code = connection.responseCode
            val body: InputStream =
                (if (code >= 400) connection.errorStream else connection.inputStream) ?: InputStream.nullInputStream()
            val headers = TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER)
            connection.headerFields.forEach { (name, values) -> if (name != null) headers[name] = values.joinToString(",") }
            return Response(request, code, connection.responseMessage, headers, body)
        }
    }
}
