// Stand-in for Media3's DefaultTrackSelector: holds the track selection parameters and picks one
// track per group from them.
package androidx.media3.exoplayer.trackselection

import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionParameters

class DefaultTrackSelector : TrackSelector() {
    var parameters = TrackSelectionParameters()
        set(value) {
            field = value
            onChange?.invoke()
        }

    /** The player that owns this selector re-selects when the parameters change. */
    internal var onChange: (() -> Unit)? = null

    fun buildUponParameters(): TrackSelectionParameters.Builder = parameters.buildUpon()

    fun setParameters(builder: TrackSelectionParameters.Builder) {
        parameters = builder.build()
    }

    /**
     * The selected index in each group, -1 for none. An override for the group wins; a video group
     * takes its highest bitrate within [minVideoBitrate, maxVideoBitrate], else its lowest; an audio
     * group the preferred language, else its first track; a text group the preferred language only.
     */
    internal fun select(groups: List<TrackGroup>): List<Int> = groups.map { group ->
        val p = parameters
        val formats = group.formats
        val override = p.overrides.lastOrNull { it.group == group }
        val mime = formats.firstOrNull()?.sampleMimeType.orEmpty()
        // A text group gets no track without a preferred-language match, while Media3 also selects
        // tracks flagged default or forced.
        when {
            override != null -> override.index
            mime.startsWith("video/") -> {
                val inBounds = formats.indices.filter { formats[it].bitrate in p.minVideoBitrate..p.maxVideoBitrate }
                inBounds.maxByOrNull { formats[it].bitrate } ?: formats.indices.minByOrNull { formats[it].bitrate } ?: -1
            }
            // Falls back to the first track; Media3 also weighs default flags, channel count and
            // bitrate.
            mime.startsWith("audio/") -> formats.indexOfFirst { it.language == p.preferredAudioLanguage }.takeIf { it >= 0 } ?: 0
            else -> formats.indexOfFirst { p.preferredTextLanguage != null && it.language == p.preferredTextLanguage }
        }
    }
}
