/*
 * Converts between the loosely typed maps and strings of a Flutter method channel and the playback
 * library's track, aspect, repeat and state types, and builds the outgoing maps for tracks and
 * errors. channelName gives each platform view its own channel; for example, viewId 3 yields
 * "fluff_view_channel_3". ArgParser reads and writes audio and text tracks with the same "code"
 * and "name" keys, so a map produced by trackToMap parses back into a track with the same label
 * and language.
 */
package app.frameplayer

import app.playback.AspectRatio
import app.playback.AudioTrack
import app.playback.PlaybackState
import app.playback.RepeatMode
import app.playback.TextTrack
import app.playback.Track
import app.playback.VideoTrack

object ChannelNames {
    fun channelName(viewId: Int) = "fluff_view_channel_$viewId"

    object ArgParser {
        /**
         * Starts from AudioTrack.empty and overrides only the fields present as Strings, so a null
         * map or a missing or non-String key keeps the empty track's value.
         */
        fun parseAudioTrack(data: Map<*, *>?): AudioTrack {
            val default = AudioTrack.empty
            if (data == null) return default
            val language = data["code"] as? String
            val label = data["name"] as? String
            return default.copy(
                label = label ?: default.label,
                language = language ?: default.language,
            )
        }

        fun parseSubtitleTrack(data: Map<*, *>?): TextTrack {
            val default = TextTrack.empty
            if (data == null) return default
            val language = data["code"] as? String
            val label = data["name"] as? String
            // "off" returns the empty track even when a name is supplied, so the label read above
            // is dropped.
            if (language == "off") return default
            return default.copy(
                label = label ?: default.label,
                language = language ?: default.language,
            )
        }

        /**
         * Null and unrecognised modes fall back to FIT, and "stretch" maps to ZOOM.
         */
        fun parseScaleMode(mode: String?): AspectRatio =
            when (mode) {
                "fit" -> AspectRatio.FIT
                "stretch" -> AspectRatio.ZOOM
                "fill" -> AspectRatio.FILL
                else -> AspectRatio.FIT
            }

        /**
         * The when has no else, which Kotlin accepts only while these three branches cover every
         * Track subtype, so a new subtype needs a branch here.
         */
        fun trackToMap(track: Track): Map<String, Any?> =
            when (track) {
                is VideoTrack ->
                    mapOf(
                        "name" to track.label,
                        "bitrate" to track.bitrate,
                        "width" to track.width,
                        "height" to track.height,
                    )
                is AudioTrack ->
                    mapOf(
                        "code" to track.language,
                        "name" to track.label,
                    )
                is TextTrack ->
                    mapOf(
                        "code" to track.language,
                        "name" to track.label,
                    )
            }

        fun stateName(state: PlaybackState): String =
            when (state) {
                PlaybackState.LOADING -> "loading"
                PlaybackState.LOADED -> "loaded"
                PlaybackState.IDLE -> "idle"
                PlaybackState.ERROR -> "error"
                PlaybackState.SEEKING -> "seeking"
            }

        fun parseRepeatMode(isLooping: Boolean?): RepeatMode =
            when (isLooping) {
                true -> RepeatMode.ONE
                false, null -> RepeatMode.OFF
            }

        fun errorMap(
            message: String?,
            httpCode: Int?,
            responseBody: String?,
        ): Map<String, Any?> =
            mapOf(
                "message" to message,
                "httpCode" to httpCode,
                "responseBody" to responseBody,
            )
    }
}
