/*
 * Collects the IOExceptions from repeated connection attempts: the first is the cause and holds
 * later ones as suppressed, while lastException tracks the newest.
 */
package app.network

import java.io.IOException

class ConnectFailureException(
    firstConnectException: IOException
) : RuntimeException(firstConnectException) {

    val firstException = firstConnectException

    var lastException = firstConnectException
        private set

    fun recordFailure(e: IOException) {
        firstException.addSuppressed(e)
        lastException = e
    }
}
