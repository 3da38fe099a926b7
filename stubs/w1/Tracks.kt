// Stand-ins for Media3's track classes known here by short names: Format (w1.Format, also w1.x_2),
// TrackGroup (r0_2), Tracks (u0_2) with its Group, TrackSelectionOverride (s0_2).
package w1

/** b label, d language, i bitrate, r width, s height, m sampleMimeType; -1 or null when unknown. */
data class Format(
    @JvmField val b: String?,
    @JvmField val d: String?,
    @JvmField val i: Int,
    @JvmField val r: Int,
    @JvmField val s: Int,
    @JvmField val m: String?,
)

/** A group of tracks: [a] is their count, a(i) the format of track i. */
data class r0_2(val formats: List<Format>) {
    @JvmField
    val a: Int = formats.size

    fun a(index: Int): Format = formats[index]
}

/** The player's current tracks: a() its groups. */
data class u0_2(val groups: List<Group>) {
    fun a(): List<Group> = groups

    /** A track group with the selected flag of each track: a its length, b(i) format, g(i) selected. */
    data class Group(val group: r0_2, val selected: List<Boolean>) {
        @JvmField
        val a: Int = group.a

        fun a(): r0_2 = group

        fun b(index: Int): Format = group.a(index)

        fun g(index: Int): Boolean = selected[index]
    }
}

/** Forces track [index] of [group]. */
data class s0_2(val group: r0_2, val index: Int)
