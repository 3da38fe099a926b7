/*
 * Hosts one video view inside Flutter. On construction it turns the creation-params map into
 * PlaybackParams, builds the VideoPlaybackView with a PlayerCallback, and then routes incoming
 * channel calls through MethodCallHandler. PlayerCallback pushes player events back to Dart over
 * the same MethodChannel instance that receives the calls. Because of that, clearing the handler
 * through the callback on dispose also detaches incoming calls.
 */
package app.frameplayer

import android.content.Context
import android.util.Log
import android.view.View
import app.frameplayer.ChannelNames.ArgParser
import app.playback.PlaybackParams
import app.videoplayback.VideoPlaybackView
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.platform.PlatformView

/**
 * The Android platform view. Its responsibilities are:
 *
 * 1. **Hold the reference** – creates and owns the [VideoPlaybackView].
 * 2. **Initialize defaults** – reads optional URL + params from the
 *    Flutter creation-params map.
 * 3. **Route method calls** – listens on the MethodChannel, forwards
 *    calls, and returns results to Flutter.
 * 4. **Lifecycle** – cleans up the player and channel on [dispose].
 */
class FramePlayerPlatformView internal constructor(
    context: Context,
    viewId: Int,
    messenger: BinaryMessenger,
    creationParams: Map<*, *>?,
) : PlatformView {
    private val methodChannel = MethodChannel(messenger, ChannelNames.channelName(viewId))
    private val handler = MethodCallHandler()
    private val callback = PlayerCallback(methodChannel)
    private val playerView: VideoPlaybackView

    init {
        // Missing or mistyped keys stay null here (startPosition, isLive, jwtToken, contentId). A
        // missing isLooping becomes RepeatMode.OFF, and missing track maps become empty tracks.
        // startPosition arrives as Int and is widened to Long, so 5000 becomes 5000L.
        val params =
            PlaybackParams.empty.copy(
                videoUrl = creationParams?.get("url") as? String,
                jwtToken = creationParams?.get("jwtToken") as? String,
                contentId = creationParams?.get("contentId") as? String,
                startPosition = (creationParams?.get("startPosition") as? Int)?.toLong(),
                repeatMode = ArgParser.parseRepeatMode(creationParams?.get("isLooping") as? Boolean),
                preferredAudioTrack =
                    ArgParser.parseAudioTrack(
                        creationParams?.get("audioTrack") as? Map<*, *>,
                    ),
                preferredTextTrack =
                    ArgParser.parseSubtitleTrack(
                        creationParams?.get("subtitleTrack") as? Map<*, *>,
                    ),
                isLive = creationParams?.get("isLive") as? Boolean,
            )

        playerView = VideoPlaybackView(context, callback, params)
        // The handler is registered only after playerView is assigned, so no call can reach
        // onMethodCall before the view exists.
        methodChannel.setMethodCallHandler { call, result -> onMethodCall(call, result) }
    }

    private fun onMethodCall(
        call: MethodCall,
        result: MethodChannel.Result,
    ) {
        // Log every method call except setSubtitleStyle; arguments carrying a JWT are not written out.
        if (call.method != "setSubtitleStyle") {
            // Whenever a top-level jwtToken key is present, the whole argument map is replaced,
            // not just the token, while arguments that are not maps are logged as they are.
            val args = if ((call.arguments as? Map<*, *>)?.containsKey("jwtToken") == true) "[hidden]" else call.arguments
            Log.d(TAG, "onMethodCall: ${call.method}, args: $args")
        }

        handler.handleCall(playerView, call, result)
    }

    override fun dispose() {
        Log.d(TAG, "dispose")
        // The player is released first, and then the channel handler is removed through the
        // callback that shares this view's channel.
        playerView.dispose()
        callback.clearHandler()
    }

    override fun getView(): View = playerView

    /**
     * Base for objects that talk to Dart over one channel; invokeMethod sends without asking for a
     * reply.
     */
    abstract class ChannelPresenter(
        private val methodChannel: MethodChannel,
    ) {
        fun clearHandler() {
            methodChannel.setMethodCallHandler(null)
        }

        fun invokeMethod(
            method: String,
            args: Any?,
        ) {
            Log.d(TAG, "invokeMethod: $method, args: $args")
            methodChannel.invokeMethod(method, args)
        }
    }

    companion object {
        private val TAG = FramePlayerPlatformView::class.simpleName
    }
}
