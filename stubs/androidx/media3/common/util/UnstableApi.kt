// Stand-in for Media3's androidx.media3.common.util.UnstableApi marker annotation.
package androidx.media3.common.util

/**
 * Requires no opt-in here, unlike Media3's.
 */
annotation class UnstableApi
