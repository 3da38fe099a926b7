// Stands in for Flutter's embedding: io.flutter.embedding.android.FlutterActivity. onCreate makes
// the FlutterEngine and a content layout whose first child is a SurfaceView or a TextureView after
// getRenderMode(); platform views are added to that layout.
package io.flutter.embedding.android

import android.app.Activity
import android.os.Bundle
import android.view.SurfaceView
import android.view.TextureView
import android.widget.FrameLayout
import io.flutter.embedding.engine.FlutterEngine

open class FlutterActivity : Activity() {
    lateinit var flutterEngine: FlutterEngine
        private set

    open fun getRenderMode(): RenderMode = RenderMode.surface

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // No Dart entrypoint runs on this engine, unlike Flutter's FlutterActivity, which starts
        // the app's Dart code.
        flutterEngine = FlutterEngine(this)
        val content = FrameLayout(this)
        content.addView(if (getRenderMode() == RenderMode.texture) TextureView(this) else SurfaceView(this))
        setContentView(content)
        flutterEngine.platformViewRegistry.host = content
    }
}
