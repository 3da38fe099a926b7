// Stands in for Flutter's embedding: io.flutter.plugin.platform.PlatformViewRegistry, with the part
// of the engine's platform views controller that creates views when Dart asks for them.
package io.flutter.plugin.platform

import android.content.Context
import android.view.ViewGroup

class PlatformViewRegistry(private val context: Context) {
    private val factories = HashMap<String, PlatformViewFactory>()
    private val views = HashMap<Int, PlatformView>()

    /** The layout that shows created views; FlutterActivity sets it. */
    var host: ViewGroup? = null

    /** False when [viewTypeId] already has a factory. */
    fun registerViewFactory(viewTypeId: String, factory: PlatformViewFactory): Boolean {
        if (viewTypeId in factories) return false
        factories[viewTypeId] = factory
        return true
    }

    fun hasFactory(viewTypeId: String) = viewTypeId in factories

    /** Dart side: creates view [viewId] of [viewType] with [args] as creation params. */
    fun createView(viewType: String, viewId: Int, args: Any?): PlatformView {
        val factory = checkNotNull(factories[viewType]) { "No factory for view type $viewType" }
        check(viewId !in views) { "View id $viewId is taken" }
        // Args reach the factory as given, where Flutter first decodes them with the factory's
        // createArgsCodec.
        val view = factory.create(context, viewId, args)
        views[viewId] = view
        // Flutter also sizes and positions each view as Dart lays it out.
        view.getView()?.let { host?.addView(it) }
        return view
    }

    /** Dart side: disposes view [viewId]. */
    fun disposeView(viewId: Int) {
        val view = views.remove(viewId) ?: return
        view.getView()?.let { host?.removeView(it) }
        view.dispose()
    }
}
