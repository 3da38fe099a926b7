/*
 * Keeps the token only in memory. A new process starts with none, and its requests then carry no
 * Authorization header.
 */
package auth

import token.AuthTokenStore

/**
 * Keeps the token in memory; a volatile field, since the downloader and player threads read it.
 */
class DefaultAuthTokenStore : AuthTokenStore {
    @Volatile
    private var token: String? = null

    override fun setToken(token: String) {
        this.token = token
    }

    override fun getToken(): String? = token
}
