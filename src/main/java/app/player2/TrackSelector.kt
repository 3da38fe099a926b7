package app.player2

import android.util.Log
import app.playback.AudioTrack
import app.playback.PlaybackParams
import app.playback.TextTrack
import app.playback.Tracks
import app.playback.VideoTrack
import g2.ExoPlayer as w_2
import w1.r0_2
import w1.s0_2
import w1.u0_2
import w1.Format as x_2

class TrackSelector(private val player: w_2) {
    /**
     * Returns the first track in any group that satisfies the predicate, as its group and its
     * index within that group. Returns null if no track matches.
     */
    private fun findMatchingTrack(predicate: (x_2) -> Boolean): Pair<r0_2, Int>? {
        val tracks = player.T().a()
        for (group in tracks) {
            val mediaTrackGroup = group.a()
            for (i in 0 until mediaTrackGroup.a) {
                val format = mediaTrackGroup.a(i)
                if (predicate(format)) return Pair(mediaTrackGroup, i)
            }
        }
        return null
    }

    private fun labelEquals(format: x_2, label: String): Boolean {
        // An empty label never matches, so tracks with no label fall through to the language
        // match.
        return label.isNotEmpty() && format.b == label
    }

    private fun languageEquals(format: x_2, language: String): Boolean {
        return format.d == language
    }

    /**
     * Tries a label match first and a language match second. It is used for TEXT as well as AUDIO.
     */
    private fun findAudioTrack(label: String, language: String, type: TrackType): s0_2? {
        Log.d(tag, "Looking for track matched by label: $label")
        var selection = findMatchingTrack { MediaUtils.trackTypeOf(it) == type && labelEquals(it, label) }
        if (selection == null) {
            Log.d(tag, "Looking for track matched by language: $language")
            selection = findMatchingTrack { MediaUtils.trackTypeOf(it) == type && languageEquals(it, language) }
        }

        return if (selection != null) {
            Log.d(tag, "Matching track found!")
            s0_2(selection.first, selection.second)
        } else {
            Log.e(tag, "Matching audio track not found for label: $label, language: $language")
            null
        }
    }

    fun applyPlaybackParams(playbackParams: PlaybackParams) {
        val matchingAudioTrack = findAudioTrack(playbackParams.preferredAudioTrack.label, playbackParams.preferredAudioTrack.language, TrackType.AUDIO)
        val matchingTextTrack = findAudioTrack(playbackParams.preferredTextTrack.label, playbackParams.preferredTextTrack.language, TrackType.TEXT)

        player.apply {
            // Each preferred language is set only when it is non-empty, and null is passed
            // otherwise. Exact matches are added through C: audio first, then text.
            z(j0().a().E()
                .O(playbackParams.preferredAudioTrack.language.takeIf { it.isNotEmpty() })
                .Q(playbackParams.preferredTextTrack.language.takeIf { it.isNotEmpty() })
                .apply {
                    if (matchingAudioTrack != null)
                        C(matchingAudioTrack)
                    if (matchingTextTrack != null)
                        C(matchingTextTrack)
                }.D())
        }
    }

    /**
     * Splits tracks into lists by type, with a missing label or language shown as "Unknown". If
     * several tracks are selected, the last one seen wins, and the value stays null if none is
     * selected. Selection is not recorded for video.
     */
    fun extractTracks(tracks: u0_2): Tracks {
        val videoTracks = mutableListOf<VideoTrack>()
        val audioTracks = mutableListOf<AudioTrack>()
        val textTracks = mutableListOf<TextTrack>()
        var selectedAudio: AudioTrack? = null
        var selectedText: TextTrack? = null

        for (trackGroup in tracks.a()) {
            for (trackIndex in 0 until trackGroup.a) {
                val format = trackGroup.b(trackIndex)
                val isSelected = trackGroup.g(trackIndex)

                when (MediaUtils.trackTypeOf(format)) {
                    TrackType.VIDEO -> {
                        val track = VideoTrack(format.b ?: "Unknown", format.r, format.s, format.i)
                        Log.d(tag, "Detected track: $track (${format.m})")
                        videoTracks.add(track)
                    }
                    TrackType.AUDIO -> {
                        val track = AudioTrack(format.b ?: "Unknown", format.d ?: "Unknown")
                        if (isSelected) selectedAudio = track
                        Log.d(tag, "Detected track: $track (${format.m})")
                        audioTracks.add(track)
                    }
                    TrackType.TEXT -> {
                        val track = TextTrack(format.b ?: "Unknown", format.d ?: "Unknown")
                        if (isSelected) selectedText = track
                        Log.d(tag, "Detected track: $track (${format.m})")
                        textTracks.add(track)
                    }
                    else -> {
                        // Tracks of other types are logged and left out of the result.
                        Log.d(tag, "Unknown track type: ${format.m}")
                    }
                }
            }
        }

        return Tracks(videoTracks, audioTracks, textTracks, selectedAudio, selectedText)

    }

    companion object {
        private val tag = TrackSelector::class.java.simpleName
    }
}
