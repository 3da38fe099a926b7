/*
 * A null token means none is set, and AuthTokenInterceptor then sends no Authorization header.
 */
package token

/**
 * Holds the auth token that rides on media requests.
 */
interface AuthTokenStore {
    fun setToken(token: String)

    fun getToken(): String?
}
