/*
 * Lets an owner release a registration or resource through a single dispose() call.
 */
package app.player2

/** Something that holds a registration or resource until disposed. */
interface Disposable {
    fun dispose()
}
