// Stand-in for Media3's androidx.media3.ui.PlayerView: a FrameLayout holding a shutter (a plain
// view coloured by setShutterBackgroundColor) and a SubtitleView, with the player it shows and a
// resize mode (AspectRatioFrameLayout's constants). Nothing is drawn from the player.
package androidx.media3.ui

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import androidx.media3.common.Player

class PlayerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    private val shutter = View(context)
    val subtitleView: SubtitleView? = SubtitleView(context)

    /**
     * This stub only stores the player, where Media3's PlayerView attaches it and renders its
     * video and cues.
     */
    var player: Player? = null
    var resizeMode: Int = AspectRatioFrameLayout.RESIZE_MODE_FIT

    init {
        addView(shutter, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        addView(subtitleView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
    }

    fun setShutterBackgroundColor(color: Int) {
        shutter.setBackgroundColor(color)
    }
}
