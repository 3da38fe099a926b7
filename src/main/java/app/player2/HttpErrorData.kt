/*
 * Pairs an optional HTTP status code with an optional response body.
 */
package app.player2

data class HttpErrorData(val code: Int?, val body: String?)
