/*
 * One load request for the player. The derived properties turn missing values into defaults, so
 * callers never handle the nulls themselves. empty has no URL, so its isValid() is false.
 */
package app.playback

/** What to play and how; a missing value keeps the player's default. */
data class PlaybackParams(
    val videoUrl: String?,
    val jwtToken: String?,
    val contentId: String?,
    val startPosition: Long?,
    val repeatMode: RepeatMode,
    val preferredAudioTrack: AudioTrack,
    val preferredTextTrack: TextTrack,
    val isLive: Boolean?,
    val preferredBitrate: Int?,
) {
    /**
     * A null videoUrl becomes "", which is what makes isValid() false.
     */
    val url: String get() = videoUrl.orEmpty()

    /** The content id when given, otherwise the URL. */
    val mediaId: String get() = contentId ?: url

    /** Whether the source is HLS: its URL names an .m3u8 playlist. */
    val sourceConfig: Boolean get() = url.endsWith(".m3u8")

    /** -1 means automatic bitrate. */
    val bitrate: Int get() = preferredBitrate ?: -1

    fun isValid(): Boolean = url.isNotEmpty()

    companion object {
        val empty = PlaybackParams(null, null, null, null, RepeatMode.OFF, AudioTrack.empty, TextTrack.empty, null, null)
    }
}
