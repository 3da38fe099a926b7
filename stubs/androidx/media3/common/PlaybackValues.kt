// Stand-ins for Media3's small value classes: PlaybackException (its cause is the failure, e.g.
// HttpDataSource.InvalidResponseCodeException), PlaybackParameters, AudioAttributes and VideoSize.
package androidx.media3.common

/**
 * There is no error code here, unlike Media3's, which carries one.
 */
class PlaybackException(message: String?, cause: Throwable?) : Exception(message, cause)

data class PlaybackParameters(@JvmField val speed: Float, @JvmField val pitch: Float)

class AudioAttributes private constructor() {
    companion object {
        @JvmField
        val DEFAULT = AudioAttributes()
    }
}

data class VideoSize(@JvmField val width: Int, @JvmField val height: Int)
