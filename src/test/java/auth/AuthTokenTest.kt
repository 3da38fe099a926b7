/*
 * Fetches a playlist through OkHttp clients from a local JDK HttpServer that logs each request's
 * Authorization header. The checks show that AuthTokenInterceptor sends Bearer plus the stored
 * token only once DefaultAuthTokenStore holds one, and that it runs after the configured
 * interceptors and replaces an Authorization header they set.
 */
package auth

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import okhttp3.Call
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Request
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import token.AuthTokenStore

/** Serves [body] with [status] on 127.0.0.1, recording the Authorization header of each request. */
private class Server(status: Int, body: String) {
    /**
     * One entry per request, null when the header is missing, recorded before the response is
     * written.
     */
    val authorizations = mutableListOf<String?>()
    /**
     * Port 0 lets the system pick a free port, which url then reads back.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
        createContext("/") { exchange ->
            authorizations.add(exchange.requestHeaders.getFirst("Authorization"))
            val bytes = body.toByteArray()
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }
    val url = "http://127.0.0.1:${server.address.port}/master.m3u8"

    fun stop() = server.stop(0)
}

/** The client as SyroMexComponents builds it: configured interceptors first, then the auth one. */
private fun client(store: AuthTokenStore, vararg configured: Interceptor): Call.Factory =
    OkHttpClient.Builder().apply { configured.forEach { addInterceptor(it) } }.addInterceptor(AuthTokenInterceptor(store)).build()

class AuthTokenTest {
    // JUnit makes a new instance per test, so each test gets its own server.
    private val server = Server(200, "#EXTM3U")

    @After
    fun stop() = server.stop()

    private fun fetch(factory: Call.Factory): String =
        factory.newCall(Request.Builder().url(server.url).build()).execute().use { it.body!!.string() }

    @Test
    fun storedTokenRidesAsBearerHeaderAndNoTokenSendsNone() {
        val store = DefaultAuthTokenStore()
        val client = client(store)
        assertEquals("#EXTM3U", fetch(client))
        store.setToken("abc")
        fetch(client)
        // The first fetch ran before any token was set, so it carried no header.
        assertEquals(listOf(null, "Bearer abc"), server.authorizations)
    }

    @Test
    fun configuredInterceptorsRunInOrderBeforeTheAuthOne() {
        val store = DefaultAuthTokenStore().apply { setToken("t") }
        val order = mutableListOf<String>()
        val first = Interceptor { chain ->
            order.add("first")
            chain.proceed(chain.request().newBuilder().header("Authorization", "Basic x").build())
        }
        val second = Interceptor { chain ->
            order.add("second:" + chain.request().header("Authorization"))
            chain.proceed(chain.request())
        }
        fetch(client(store, first, second))
        assertEquals(listOf("first", "second:Basic x"), order)
        // The server still got Bearer t: the auth interceptor, added last, overwrote the Basic
        // header that first set.
        assertEquals(listOf("Bearer t"), server.authorizations)
    }
}

