/*
 * An OkHttp interceptor that reads the store on every request. A token set later applies to the
 * next request without rebuilding the client.
 */
package auth

import okhttp3.Interceptor
import okhttp3.Response
import token.AuthTokenStore

/**
 * Adds "Authorization: Bearer <token>" when the store holds a token; otherwise the request
 * passes unchanged.
 */
class AuthTokenInterceptor(private val store: AuthTokenStore) : Interceptor {
    override fun intercept(chain: Interceptor.Chain): Response {
        val request = chain.request()
        val token = store.getToken() ?: return chain.proceed(request)
        // header() replaces any Authorization header the request already had, rather than adding a
        // second one.
        return chain.proceed(request.newBuilder().header("Authorization", "Bearer $token").build())
    }
}
