/*
 * Converts between ExoPlayer track data and the app's own track types. applyPlaybackParams looks
 * up the preferred audio and text tracks among the player's current tracks, first by label and
 * then by language. It then rewrites the player's selection parameters with the preferred
 * languages and an override for each match. extractTracks works the other way: it turns a Tracks
 * snapshot into video, audio and text lists plus the selected audio and text track.
 */
package app.player2

import android.util.Log
import app.playback.AudioTrack
import app.playback.PlaybackParams
import app.playback.TextTrack
import app.playback.Tracks
import app.playback.VideoTrack
import androidx.media3.common.Format
import androidx.media3.common.TrackGroup
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.exoplayer.ExoPlayer

class TrackSelector(private val player: ExoPlayer) {
    /**
     * Scans groups in order and the formats inside each group in order. It returns the first match
     * as the group and the index within it, or null when nothing matches.
     */
    private fun findMatchingTrack(predicate: (Format) -> Boolean): Pair<TrackGroup, Int>? {
        val tracks = player.currentTracks.groups
        for (group in tracks) {
            val mediaTrackGroup = group.mediaTrackGroup
            for (i in 0 until mediaTrackGroup.length) {
                val format = mediaTrackGroup.getFormat(i)
                if (predicate(format)) return Pair(mediaTrackGroup, i)
            }
        }
        return null
    }

    private fun labelEquals(format: Format, label: String): Boolean {
        // An empty label never matches, so a blank preference cannot pick a format whose label is
        // also empty. Lookup then falls back to language.
        return label.isNotEmpty() && format.label == label
    }

    private fun languageEquals(format: Format, language: String): Boolean {
        // A format with a null language never equals the requested string.
        return format.language == language
    }

    /**
     * Serves both audio and text through the type argument. Language is tried only when no label
     * matches, so with label "Commentary" a track labelled Commentary wins over an earlier track
     * in the same language.
     */
    private fun findAudioTrack(label: String, language: String, type: TrackType): TrackSelectionOverride? {
        Log.d(tag, "Looking for track matched by label: $label")
        var selection = findMatchingTrack { MediaUtils.trackTypeOf(it) == type && labelEquals(it, label) }
        if (selection == null) {
            Log.d(tag, "Looking for track matched by language: $language")
            selection = findMatchingTrack { MediaUtils.trackTypeOf(it) == type && languageEquals(it, language) }
        }

        return if (selection != null) {
            Log.d(tag, "Matching track found!")
            TrackSelectionOverride(selection.first, selection.second)
        } else {
            Log.e(tag, "Matching audio track not found for label: $label, language: $language")
            null
        }
    }

    /**
     * Matching uses player.currentTracks, so only tracks the player already exposes can become
     * overrides. Without a match, only the language preferences apply.
     */
    fun applyPlaybackParams(playbackParams: PlaybackParams) {
        val matchingAudioTrack = findAudioTrack(playbackParams.preferredAudioTrack.label, playbackParams.preferredAudioTrack.language, TrackType.AUDIO)
        val matchingTextTrack = findAudioTrack(playbackParams.preferredTextTrack.label, playbackParams.preferredTextTrack.language, TrackType.TEXT)

        // clearOverrides first drops any overrides from earlier calls, so each call replaces the
        // previous selection instead of adding to it.
        player.apply {
            // Each preferred language is set only when it is non-empty, and null is passed
            // otherwise. Exact matches are added as overrides: audio first, then text.
            trackSelectionParameters = trackSelectionParameters.buildUpon().clearOverrides()
                .setPreferredAudioLanguage(playbackParams.preferredAudioTrack.language.takeIf { it.isNotEmpty() })
                .setPreferredTextLanguage(playbackParams.preferredTextTrack.language.takeIf { it.isNotEmpty() })
                .apply {
                    if (matchingAudioTrack != null)
                        addOverride(matchingAudioTrack)
                    if (matchingTextTrack != null)
                        addOverride(matchingTextTrack)
                }.build()
        }
    }

    /**
     * Reads the given snapshot rather than the player's current tracks. A missing label or
     * language becomes "Unknown".
     */
    fun extractTracks(tracks: androidx.media3.common.Tracks): Tracks {
        val videoTracks = mutableListOf<VideoTrack>()
        val audioTracks = mutableListOf<AudioTrack>()
        val textTracks = mutableListOf<TextTrack>()
        var selectedAudio: AudioTrack? = null
        var selectedText: TextTrack? = null

        for (trackGroup in tracks.groups) {
            for (trackIndex in 0 until trackGroup.length) {
                val format = trackGroup.getTrackFormat(trackIndex)
                val isSelected = trackGroup.isTrackSelected(trackIndex)

                when (MediaUtils.trackTypeOf(format)) {
                    TrackType.VIDEO -> {
                        // Video tracks are listed, but which one is selected is not recorded.
                        val track = VideoTrack(format.label ?: "Unknown", format.width, format.height, format.bitrate)
                        Log.d(tag, "Detected track: $track (${format.sampleMimeType})")
                        videoTracks.add(track)
                    }
                    TrackType.AUDIO -> {
                        val track = AudioTrack(format.label ?: "Unknown", format.language ?: "Unknown")
                        // If several audio tracks are selected, the last one in iteration order is
                        // kept. It stays null when none is selected.
                        if (isSelected) selectedAudio = track
                        Log.d(tag, "Detected track: $track (${format.sampleMimeType})")
                        audioTracks.add(track)
                    }
                    TrackType.TEXT -> {
                        val track = TextTrack(format.label ?: "Unknown", format.language ?: "Unknown")
                        if (isSelected) selectedText = track
                        Log.d(tag, "Detected track: $track (${format.sampleMimeType})")
                        textTracks.add(track)
                    }
                    else -> {
                        // Formats of any other type are logged and left out of the result.
                        Log.d(tag, "Unknown track type: ${format.sampleMimeType}")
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
