// Stand-in for Media3's TrackSelectionParameters (and the parameters of DefaultTrackSelector, one
// class here): preferred audio and text languages, track overrides and the video bitrate bounds.
// buildUpon() gives a Builder holding a copy.
package androidx.media3.common

/**
 * Keeps one preferred language of each kind, where Media3 keeps lists. Keeps its overrides as a
 * list, where Media3 keys them by track group in a map.
 */
class TrackSelectionParameters(
    val preferredAudioLanguage: String? = null,
    val preferredTextLanguage: String? = null,
    val overrides: List<TrackSelectionOverride> = emptyList(),
    val maxVideoBitrate: Int = Int.MAX_VALUE,
    val minVideoBitrate: Int = 0,
) {
    fun buildUpon(): Builder = Builder(this)

    class Builder(from: TrackSelectionParameters) {
        private var audioLanguage = from.preferredAudioLanguage
        private var textLanguage = from.preferredTextLanguage
        private val overrides = from.overrides.toMutableList()
        private var maxVideoBitrate = from.maxVideoBitrate
        private var minVideoBitrate = from.minVideoBitrate

        /** Clears the overrides. */
        fun clearOverrides() = apply { overrides.clear() }

        /** Preferred audio language. */
        fun setPreferredAudioLanguage(language: String?) = apply { audioLanguage = language }

        /** Preferred text language. */
        fun setPreferredTextLanguage(language: String?) = apply { textLanguage = language }

        /** Adds an override; it replaces one for the same group. */
        fun addOverride(override: TrackSelectionOverride) = apply {
            overrides.removeAll { it.group == override.group }
            overrides += override
        }

        fun setMaxVideoBitrate(maxVideoBitrate: Int) = apply { this.maxVideoBitrate = maxVideoBitrate }

        fun setMinVideoBitrate(minVideoBitrate: Int) = apply { this.minVideoBitrate = minVideoBitrate }

        /** Builds the parameters. */
        fun build() = TrackSelectionParameters(audioLanguage, textLanguage, overrides.toList(), maxVideoBitrate, minVideoBitrate)
    }
}
