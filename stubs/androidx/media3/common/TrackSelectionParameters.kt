// Stand-in for Media3's androidx.media3.common.TrackSelectionParameters (and the parameters of
// DefaultTrackSelector, one class here): preferred audio and text languages, track overrides and
// the video bitrate bounds. a() gives a Builder holding a copy.
package androidx.media3.common

import w1.s0_2

class TrackSelectionParameters(
    val preferredAudioLanguage: String? = null,
    val preferredTextLanguage: String? = null,
    val overrides: List<s0_2> = emptyList(),
    val maxVideoBitrate: Int = Int.MAX_VALUE,
    val minVideoBitrate: Int = 0,
) {
    fun a(): Builder = Builder(this)

    class Builder(from: TrackSelectionParameters) {
        private var audioLanguage = from.preferredAudioLanguage
        private var textLanguage = from.preferredTextLanguage
        private val overrides = from.overrides.toMutableList()
        private var maxVideoBitrate = from.maxVideoBitrate
        private var minVideoBitrate = from.minVideoBitrate

        /** Clears the overrides. */
        fun E() = apply { overrides.clear() }

        /** Preferred audio language. */
        fun O(language: String?) = apply { audioLanguage = language }

        /** Preferred text language. */
        fun Q(language: String?) = apply { textLanguage = language }

        /** Adds an override; it replaces one for the same group. */
        fun C(override: s0_2) = apply {
            overrides.removeAll { it.group == override.group }
            overrides += override
        }

        fun y0(maxVideoBitrate: Int) = apply { this.maxVideoBitrate = maxVideoBitrate }

        fun z0(minVideoBitrate: Int) = apply { this.minVideoBitrate = minVideoBitrate }

        /** Builds the parameters. */
        fun D() = TrackSelectionParameters(audioLanguage, textLanguage, overrides.toList(), maxVideoBitrate, minVideoBitrate)
    }
}
