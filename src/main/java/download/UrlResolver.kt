/*
 * A fun interface, so a lambda can serve as the resolver; IdentityUrlResolver returns the URL
 * itself.
 */
package download

/** Gives the download id of a media URL. */
fun interface UrlResolver {
    fun getId(url: String): String
}
