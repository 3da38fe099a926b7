// Stand-ins for Media3's LoadControl and DefaultLoadControl. The player reports as buffered what
// lies up to maxBufferMs ahead of the position.
package androidx.media3.exoplayer

interface LoadControl {
    val maxBufferMs: Int
}

class DefaultLoadControl private constructor(
    val minBufferMs: Int,
    override val maxBufferMs: Int,
    val bufferForPlaybackMs: Int,
    val bufferForRebufferMs: Int,
    val prioritizeTimeOverSize: Boolean,
) : LoadControl {
    class Builder {
        private var buffers = intArrayOf(50_000, 50_000, 2_500, 5_000)
        private var prioritizeTime = false

        /**
         * No argument checks here; Media3's builder throws IllegalArgumentException when, for
         * example, maxBufferMs is below minBufferMs.
         */
        fun setBufferDurationsMs(minBufferMs: Int, maxBufferMs: Int, bufferForPlaybackMs: Int, bufferForRebufferMs: Int) = apply {
            buffers = intArrayOf(minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForRebufferMs)
        }

        fun setPrioritizeTimeOverSizeThresholds(prioritizeTimeOverSize: Boolean) = apply { prioritizeTime = prioritizeTimeOverSize }

        fun build() = DefaultLoadControl(buffers[0], buffers[1], buffers[2], buffers[3], prioritizeTime)
    }
}
