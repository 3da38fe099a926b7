/*
 * Track values in the form the view reports them. Track is sealed, so a when over it must cover
 * video, audio and text. Tracks groups the current media's lists by type; its selected audio or
 * text is null when none is chosen. The empty audio and text tracks are the no-preference values
 * in PlaybackParams.empty.
 */
package app.playback

/** A track the player offers, as the view reports it to Flutter. */
sealed interface Track

data class VideoTrack(val label: String, val width: Int, val height: Int, val bitrate: Int) : Track

data class AudioTrack(val label: String, val language: String) : Track {
    companion object {
        /** No preference: matches no label and sets no language. */
        val empty = AudioTrack("", "")
    }
}

data class TextTrack(val label: String, val language: String) : Track {
    companion object {
        /** No preference: matches no label and sets no language. */
        val empty = TextTrack("", "")
    }
}

/** The tracks of the current media by type, with the selected audio and text track if any. */
data class Tracks(
    val video: List<VideoTrack>,
    val audio: List<AudioTrack>,
    val text: List<TextTrack>,
    val selectedAudio: AudioTrack?,
    val selectedText: TextTrack?,
)
