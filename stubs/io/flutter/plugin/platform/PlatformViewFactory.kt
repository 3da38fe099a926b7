// Stands in for Flutter's embedding: io.flutter.plugin.platform.PlatformViewFactory.
package io.flutter.plugin.platform

import android.content.Context
import io.flutter.plugin.common.StandardMessageCodec

/**
 * Takes only a StandardMessageCodec here, where Flutter's class accepts any MessageCodec.
 */
abstract class PlatformViewFactory(val createArgsCodec: StandardMessageCodec?) {
    abstract fun create(context: Context, viewId: Int, args: Any?): PlatformView
}
