// Stand-in for Media3's androidx.media3.extractor.ExtractorsFactory: EMPTY, the one used here.
package androidx.media3.extractor

/**
 * Media3's interface also declares createExtractors, which EMPTY answers with no extractors; this
 * stub has no members.
 */
interface ExtractorsFactory {
    companion object {
        @JvmField
        val EMPTY: ExtractorsFactory = object : ExtractorsFactory {}
    }
}
