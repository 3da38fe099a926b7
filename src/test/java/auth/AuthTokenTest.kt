package auth

import android.net.Uri
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.cache.CacheDataSink
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.NoOpCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import com.sun.net.httpserver.HttpServer
import java.io.IOException
import java.net.InetSocketAddress
import java.nio.file.Files
import java.util.concurrent.CompletableFuture
import java.util.concurrent.TimeUnit
import net.jalvovia.Call
import net.jalvovia.Callback
import net.jalvovia.Interceptor
import net.jalvovia.Request
import net.jalvovia.Response
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import token.AuthTokenStore

/** Serves [body] with [status] on 127.0.0.1, recording the Authorization header of each request. */
private class Server(status: Int, body: String) {
    val authorizations = mutableListOf<String?>()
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
private fun client(store: AuthTokenStore, vararg configured: Interceptor): Call.CallFactory =
    zd.x_2.a_2().apply { configured.forEach { a(it) } }.a(AuthTokenInterceptor(store)).d()

private fun DataSource.readAll(url: String): String {
    open(DataSpec(Uri.parse(url)))
    val out = StringBuilder()
    val buffer = ByteArray(4)
    while (true) {
        val read = read(buffer, 0, buffer.size)
        if (read == -1) break
        out.append(String(buffer, 0, read))
    }
    close()
    return out.toString()
}

class AuthTokenTest {
    private val server = Server(200, "#EXTM3U")

    @After
    fun stop() = server.stop()

    private fun fetch(factory: Call.CallFactory): String {
        val result = CompletableFuture<Response>()
        factory.newCall(Request.Builder().url(server.url).build()).enqueue(object : Callback {
            override fun onResponse(call: Call, response: Response) {
                result.complete(response)
            }

            override fun onFailure(call: Call, exception: IOException) {
                result.completeExceptionally(exception)
            }
        })
        return result.get(10, TimeUnit.SECONDS).use { it.body().readBytes().decodeToString() }
    }

    @Test
    fun storedTokenRidesAsBearerHeaderAndNoTokenSendsNone() {
        val store = DefaultAuthTokenStore()
        val client = client(store)
        assertEquals("#EXTM3U", fetch(client))
        store.setToken("abc")
        fetch(client)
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
            order.add("second:" + chain.request().headers()["Authorization"])
            chain.proceed(chain.request())
        }
        fetch(client(store, first, second))
        assertEquals(listOf("first", "second:Basic x"), order)
        assertEquals(listOf("Bearer t"), server.authorizations)
    }
}

@RunWith(RobolectricTestRunner::class)
class AuthTokenDataSourceTest {
    @Test
    fun statusOf400OrMoreFailsWithStatusAndBody() {
        val server = Server(404, "no such media")
        val source = e2.a_2.b_2(client(DefaultAuthTokenStore())).createDataSource()
        val e = assertThrows(HttpDataSource.InvalidResponseCodeException::class.java) {
            source.open(DataSpec(Uri.parse(server.url)))
        }
        server.stop()
        assertEquals(404, e.responseCode)
        assertEquals("no such media", e.responseBody.decodeToString())
    }

    @Test
    fun cacheWritesWhatItReadsThenServesItWithoutUpstream() {
        val server = Server(200, "#EXTM3U\n#EXT-X-ENDLIST")
        val folder = Files.createTempDirectory("cache").toFile()
        val databaseProvider = b2.c_2(RuntimeEnvironment.getApplication())
        val cache = SimpleCache(folder, NoOpCacheEvictor(), databaseProvider)
        val factory = CacheDataSource.Factory()
            .setCache(cache)
            .setUpstreamDataSourceFactory(e2.a_2.b_2(client(DefaultAuthTokenStore())))
            .setCacheWriteDataSinkFactory(CacheDataSink.Factory().setCache(cache))
        assertEquals("#EXTM3U\n#EXT-X-ENDLIST", factory.createDataSource().readAll(server.url))
        server.stop()
        assertEquals("#EXTM3U\n#EXT-X-ENDLIST", factory.createDataSource().readAll(server.url))
        assertEquals(1, server.authorizations.size)
        assertThrows(IllegalStateException::class.java) {
            SimpleCache(folder, NoOpCacheEvictor(), databaseProvider)
        }
    }
}
