// Stand-ins for Media3's LoadControl (g2.z1_2) and DefaultLoadControl (g2.r_2, built with
// r_2.a_2().b(minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForRebufferMs).c(flag).a()).
// The player reports as buffered what lies up to maxBufferMs ahead of the position.
package g2

interface z1_2 {
    val maxBufferMs: Int
}

class r_2 private constructor(
    val minBufferMs: Int,
    override val maxBufferMs: Int,
    val bufferForPlaybackMs: Int,
    val bufferForRebufferMs: Int,
    val prioritizeTimeOverSize: Boolean,
) : z1_2 {
    class a_2 {
        private var buffers = intArrayOf(50_000, 50_000, 2_500, 5_000)
        private var prioritizeTime = false

        fun b(minBufferMs: Int, maxBufferMs: Int, bufferForPlaybackMs: Int, bufferForRebufferMs: Int) = apply {
            buffers = intArrayOf(minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForRebufferMs)
        }

        fun c(prioritizeTimeOverSize: Boolean) = apply { prioritizeTime = prioritizeTimeOverSize }

        fun a() = r_2(buffers[0], buffers[1], buffers[2], buffers[3], prioritizeTime)
    }
}
