// Stands in for Flutter's embedding: io.flutter.embedding.engine.FlutterEngine. It holds the
// messenger (with the Dart side), the platform view registry and the texture registry.
package io.flutter.embedding.engine

import android.content.Context
import io.flutter.embedding.engine.dart.DartExecutor
import io.flutter.plugin.platform.PlatformViewRegistry
import io.flutter.view.TextureRegistry

class FlutterEngine(val context: Context) {
    val dartExecutor = DartExecutor()
    val platformViewRegistry = PlatformViewRegistry(context)
    /**
     * An empty registry in this stub, where Flutter's renderer creates and registers textures.
     */
    val renderer: TextureRegistry = object : TextureRegistry {}
}
