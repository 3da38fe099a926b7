// Stand-in for Media3's androidx.media3.ui.SubtitleView: a TextView whose cue text size is fixed
// with setFixedTextSize(unit, size).
package androidx.media3.ui

import android.content.Context
import android.widget.TextView

/**
 * A TextView in this stub, where Media3's SubtitleView is a FrameLayout.
 */
class SubtitleView(context: Context) : TextView(context) {
    fun setFixedTextSize(unit: Int, size: Float) {
        setTextSize(unit, size)
    }
}
