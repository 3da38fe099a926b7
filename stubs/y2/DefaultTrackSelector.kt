// Stand-in for Media3's DefaultTrackSelector (named y2.DefaultTrackSelector here): holds the track
// selection parameters and picks one track per group from them. I() gives a parameters builder,
// n0(builder) sets what it builds.
package y2

import androidx.media3.common.TrackSelectionParameters
import w1.r0_2

class DefaultTrackSelector {
    var parameters = TrackSelectionParameters()
        set(value) {
            field = value
            onChange?.invoke()
        }

    /** The player that owns this selector re-selects when the parameters change. */
    internal var onChange: (() -> Unit)? = null

    fun I(): TrackSelectionParameters.Builder = parameters.a()

    fun n0(builder: TrackSelectionParameters.Builder) {
        parameters = builder.D()
    }

    /**
     * The selected index in each group, -1 for none. An override for the group wins; a video group
     * takes its highest bitrate within [minVideoBitrate, maxVideoBitrate], else its lowest; an audio
     * group the preferred language, else its first track; a text group the preferred language only.
     */
    internal fun select(groups: List<r0_2>): List<Int> = groups.map { group ->
        val p = parameters
        val formats = group.formats
        val override = p.overrides.lastOrNull { it.group == group }
        val mime = formats.firstOrNull()?.m.orEmpty()
        when {
            override != null -> override.index
            mime.startsWith("video/") -> {
                val inBounds = formats.indices.filter { formats[it].i in p.minVideoBitrate..p.maxVideoBitrate }
                inBounds.maxByOrNull { formats[it].i } ?: formats.indices.minByOrNull { formats[it].i } ?: -1
            }
            mime.startsWith("audio/") -> formats.indexOfFirst { it.d == p.preferredAudioLanguage }.takeIf { it >= 0 } ?: 0
            else -> formats.indexOfFirst { p.preferredTextLanguage != null && it.d == p.preferredTextLanguage }
        }
    }
}
