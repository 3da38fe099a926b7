// Stand-ins for Media3's small value classes known here by short names: PlaybackException (i0_2,
// its cause is the failure, e.g. HttpDataSource.InvalidResponseCodeException), PlaybackParameters
// (j0_2: a speed, b pitch), AudioAttributes (d_2, d_2.g the default) and VideoSize (y0_2: a width,
// b height).
package w1

class i0_2(message: String?, cause: Throwable?) : Exception(message, cause)

data class j0_2(@JvmField val a: Float, @JvmField val b: Float)

class d_2 private constructor() {
    companion object {
        @JvmField
        val g = d_2()
    }
}

data class y0_2(@JvmField val a: Int, @JvmField val b: Int)
