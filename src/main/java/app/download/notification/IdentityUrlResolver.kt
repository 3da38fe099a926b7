/*
 * Uses each URL unchanged as its download id, so any two distinct URL strings are separate
 * downloads.
 */
package app.download.notification

import download.UrlResolver

/** The id of a URL is the URL itself. */
class IdentityUrlResolver : UrlResolver {
    override fun getId(url: String): String = url
}
