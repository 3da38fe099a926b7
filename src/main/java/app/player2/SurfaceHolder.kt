/*
 * Acts on a PlayerView in two ways. setAspectRatio turns the enum into AspectRatioFrameLayout's
 * resize mode, optionally animated. onVideoSizeChanged calls back only once Media3 reports a real
 * size.
 */
package app.player2

import android.transition.TransitionManager
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import app.playback.AspectRatio
import androidx.media3.common.VideoSize

/** Applies the aspect ratio to the player view and tells when the video has a size. */
class SurfaceHolder(private val playerView: PlayerView) {
    /** A smooth change animates the view into its new bounds. */
    fun setAspectRatio(aspectRatio: AspectRatio, smooth: Boolean) {
        // The transition must begin before resizeMode changes, so it captures the old bounds and
        // animates the next layout.
        if (smooth) TransitionManager.beginDelayedTransition(playerView)
        playerView.resizeMode = when (aspectRatio) {
            AspectRatio.FIT -> AspectRatioFrameLayout.RESIZE_MODE_FIT
            AspectRatio.ZOOM -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
            AspectRatio.FILL -> AspectRatioFrameLayout.RESIZE_MODE_FILL
        }
    }

    /** Calls [onReady] when the size has a width and a height. */
    fun onVideoSizeChanged(size: VideoSize, onReady: () -> Unit) {
        // Media3 reports an unknown size as 0x0, so that report never calls onReady.
        if (size.width > 0 && size.height > 0) onReady()
    }
}
