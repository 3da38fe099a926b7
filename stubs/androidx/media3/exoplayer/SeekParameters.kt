// Stand-in for Media3's SeekParameters (c is one preset, named as the project calls it). The player
// has no key frames to snap to, so every seek is exact whatever is set.
package androidx.media3.exoplayer

/**
 * Holds no tolerances, unlike Media3's class, which carries toleranceBeforeUs and
 * toleranceAfterUs.
 */
class SeekParameters private constructor() {
    companion object {
        @JvmField
        val c = SeekParameters()
    }
}
