// Stand-in for Media3's C: the constants the project uses.
package androidx.media3.common

object C {
    /** A time or duration that is not known. */
    const val TIME_UNSET = Long.MIN_VALUE + 1
}
