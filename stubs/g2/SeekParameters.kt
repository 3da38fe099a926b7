// Stand-in for Media3's SeekParameters (g2.f3_2 here, f3_2.c one preset). The player has no key
// frames to snap to, so every seek is exact whatever is set.
package g2

class f3_2 private constructor() {
    companion object {
        @JvmField
        val c = f3_2()
    }
}
