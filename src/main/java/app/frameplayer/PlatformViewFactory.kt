package app.frameplayer

import android.content.Context
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView

/**
 * Flutter platform view factory that creates [FramePlayerPlatformView] instances.
 *
 * @param messenger The [BinaryMessenger] used to construct per-view
 *                  MethodChannels.
 */
class PlatformViewFactory(
    private val messenger: BinaryMessenger,
) : io.flutter.plugin.platform.PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    /**
     * Arguments that are not a map give null creation params, so the view starts with empty
     * defaults.
     */
    override fun create(
        context: Context,
        viewId: Int,
        args: Any?,
    ): PlatformView =
        FramePlayerPlatformView(
            context = context,
            viewId = viewId,
            messenger = messenger,
            creationParams = args as? Map<*, *>,
        )
}
