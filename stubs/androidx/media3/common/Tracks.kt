// Stand-ins for Media3's track classes: Format, TrackGroup, Tracks with its Group, and
// TrackSelectionOverride.
package androidx.media3.common

/** -1 or null when unknown. */
data class Format(
    @JvmField val label: String?,
    @JvmField val language: String?,
    @JvmField val bitrate: Int,
    @JvmField val width: Int,
    @JvmField val height: Int,
    @JvmField val sampleMimeType: String?,
)

/** A group of tracks: [length] is their count, getFormat(i) the format of track i. */
data class TrackGroup(val formats: List<Format>) {
    @JvmField
    val length: Int = formats.size

    fun getFormat(index: Int): Format = formats[index]
}

/** The player's current tracks. */
data class Tracks(val groups: List<Group>) {
    /** A track group with the selected flag of each track. */
    data class Group(val mediaTrackGroup: TrackGroup, val selected: List<Boolean>) {
        @JvmField
        val length: Int = mediaTrackGroup.length

        fun getTrackFormat(index: Int): Format = mediaTrackGroup.getFormat(index)

        fun isTrackSelected(index: Int): Boolean = selected[index]
    }
}

/** Forces track [index] of [group]. */
data class TrackSelectionOverride(val group: TrackGroup, val index: Int)
