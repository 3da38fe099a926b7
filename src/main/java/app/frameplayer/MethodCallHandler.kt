/*
 * Dispatches each Flutter method call by name to the VideoPlaybackView, and each branch completes
 * the channel result once. Calls with a required argument use the shape argument?.let { ... } ?:
 * result.error("INVALID_ARGUMENT", ...). Tracks, repeat mode and aspect ratio go through
 * ArgParser, so they are read the same way as the creation params. Method names not listed end
 * with notImplemented.
 */
package app.frameplayer

import app.frameplayer.ChannelNames.ArgParser
import app.playback.RepeatMode
import app.videoplayback.VideoPlaybackView
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

class MethodCallHandler {
    fun handleCall(
        framePlayerView: VideoPlaybackView,
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        when (call.method) {
            "play" -> {
                framePlayerView.resumeOrRetry()
                result.success(true)
            }
            "pause" -> {
                framePlayerView.pause()
                result.success(true)
            }
            "seekTo" -> {
                // The fraction is passed unchanged to seekToFraction.
                call.argument<Double>("value")?.let { fraction ->
                    framePlayerView.seekToFraction(fraction)
                    // The let block returns the Unit from success, which is non-null, so the elvis
                    // error branch runs only when the argument is absent or null.
                    result.success(null)
                } ?: result.error("INVALID_ARGUMENT", "Position is null", null)
            }
            "seekBy" -> {
                // The seconds are scaled to milliseconds before truncating, e.g. 2.7 becomes 2700
                // and -1.5 becomes -1500.
                call.argument<Double>("seconds")?.let { sec ->
                    framePlayerView.seekBy((sec * 1000).toLong())
                    result.success(null)
                } ?: result.error("INVALID_ARGUMENT", "Seconds is null", null)
            }
            "getCurrentPosition" -> result.success(framePlayerView.currentPosition)
            "onOrientationChanged" -> {
                framePlayerView.onOrientationTriggered()
                result.success(null)
            }
            "changeVideoUrl" -> {
                val url = call.argument<String>("url")
                url?.let {
                    framePlayerView.apply {
                        // The new params start from the view's current playbackParams, so fields
                        // not set here, such as the preferred audio and text tracks, carry over.
                        // Here startPosition defaults to 0 and isLive to false, unlike the nulls
                        // the constructor leaves; for example, an omitted startPosition restarts
                        // from 0L.
                        applyPlaybackParams(
                            playbackParams.copy(
                                videoUrl = url,
                                jwtToken = call.argument<String>("jwtToken"),
                                contentId = call.argument<String>("contentId"),
                                startPosition = call.argument<Int>("startPosition")?.toLong() ?: 0,
                                repeatMode = ArgParser.parseRepeatMode(call.argument<Boolean>("isLooping")),
                                preferredBitrate = call.argument<Int>("preferredBitrate"),
                                isLive = call.argument<Boolean>("isLive") ?: false
                            )
                        )
                    }
                    result.success(true)
                } ?: result.error("INVALID_ARGUMENT", "URL is null", null)
            }
            "changeSubtitle" -> {
                call
                    .argument<Map<*, *>>("track")
                    ?.let {
                        framePlayerView.setTextTrack(track = ArgParser.parseSubtitleTrack(it))
                        result.success(true)
                    } ?: result.error("INVALID_ARGUMENT", "Subtitle track is null", null)
            }
            "changeAudio" -> {
                call
                    .argument<Map<*, *>>("track")
                    ?.let {
                        framePlayerView.setAudioTrack(track = ArgParser.parseAudioTrack(it))
                        result.success(true)
                    } ?: result.error("INVALID_ARGUMENT", "Audio track is null", null)
            }
            "toggleDebugInfo" -> {
                framePlayerView.refreshState()
                result.success(null)
            }
            "getVolume" -> result.success(framePlayerView.volume)
            "unmute" -> {
                framePlayerView.isMuted = false
                result.success(null)
            }
            "mute" -> {
                framePlayerView.isMuted = true
                result.success(null)
            }
            "setVolume" -> {
                call.argument<Double>("volume")?.let {
                    // Dart doubles arrive as Double and are narrowed to Float for the view, so 0.5
                    // becomes 0.5f.
                    framePlayerView.volume = it.toFloat()
                    result.success(null)
                } ?: result.error("INVALID_ARGUMENT", "Volume is null", null)
            }
            "isSliderBeingDragged" -> {
                call.argument<Boolean>("isDragging")?.let { dragging ->
                    framePlayerView.isSliderBeingDragged = dragging
                    result.success(null)
                } ?: result.error("INVALID_ARGUMENT", "isDragging is null", null)
            }
            "setVideoBitrate" -> {
                call.argument<Int>("bitrate")?.let { bitrate ->
                    framePlayerView.setBitrate(bitrate)
                    result.success(true)
                } ?: result.error("INVALID_ARGUMENT", "One or more arguments are null", null)
            }
            "setPlaybackSpeed" -> {
                call.argument<Double>("speed")?.let { speed ->
                    framePlayerView.setPlaybackSpeed(speed.toFloat())
                    result.success(null)
                } ?: result.error("INVALID_ARGUMENT", "Speed is null", null)
            }
            "setSubtitleStyle" -> {
                // Reading the values as Number accepts both Dart ints and doubles, so a size of 18
                // or 18.0 becomes 18f. Absent or non-numeric values default to 16f and 0.05f.
                val size = (call.argument<Any>("size") as? Number)?.toFloat() ?: 16f
                val position = (call.argument<Any>("position") as? Number)?.toFloat() ?: 0.05f
                framePlayerView.setSubtitleTextSize(size, position)
                result.success(null)
            }
            "changeAspectRatio" -> {
                val aspectRatio = call.argument<String>("aspectRatio")
                // smooth defaults to true when omitted, and parseScaleMode turns an absent or
                // unknown aspectRatio into FIT.
                val smooth = call.argument<Boolean>("smooth") ?: true
                framePlayerView.setAspectRatio(
                    ArgParser.parseScaleMode(aspectRatio),
                    smooth
                )
                result.success(null)
            }
            "isMuted" -> result.success(framePlayerView.isMuted)
            "setLooping" -> {
                call.argument<Boolean>("isLooping")?.let { isLooping ->
                    framePlayerView.setRepeatMode(ArgParser.parseRepeatMode(isLooping))
                    result.success(null)
                } ?: result.error("INVALID_ARGUMENT", "Repeat mode is null", null)
            }
            "getLooping" -> result.success(framePlayerView.playbackParams.repeatMode != RepeatMode.OFF)
            "disposePlayer" -> {
                framePlayerView.dispose()
                result.success(null)
            }
            "changeJwtToken" -> {
                val jwtToken = call.argument<String>("jwtToken")
                jwtToken?.let {
                    framePlayerView.setJwtToken(jwtToken)
                    result.success(true)
                } ?: result.error("INVALID_ARGUMENT", "JWT Token is null", null)
            }
            "enterPiP" -> {
                framePlayerView.enterPictureInPicture()
                result.success(true)
            }
            "isPipSupported" -> result.success(framePlayerView.isPipSupported())
            else -> result.notImplemented()
        }
    }
}
