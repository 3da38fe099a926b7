// Stand-in for Media3's androidx.media3.ui.AspectRatioFrameLayout: its resize-mode constants,
// which PlayerView.resizeMode takes.
package androidx.media3.ui

/**
 * An object in this stub, where Media3's AspectRatioFrameLayout is a FrameLayout view.
 */
object AspectRatioFrameLayout {
    const val RESIZE_MODE_FIT = 0
    const val RESIZE_MODE_FIXED_WIDTH = 1
    const val RESIZE_MODE_FIXED_HEIGHT = 2
    const val RESIZE_MODE_FILL = 3
    const val RESIZE_MODE_ZOOM = 4
}
