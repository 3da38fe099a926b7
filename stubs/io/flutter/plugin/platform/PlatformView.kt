// Stands in for Flutter's embedding: io.flutter.plugin.platform.PlatformView.
package io.flutter.plugin.platform

import android.view.View

interface PlatformView {
    fun getView(): View?
    fun dispose()
}
