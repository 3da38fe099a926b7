/*
 * While attached to a window, this view changes its background every 100 ms, cycling through
 * colors; each tick schedules the next one, and detaching removes the pending tick. attachTo adds
 * one as a 1x1 child of a container.
 */
package app.player2

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

class ColorCyclingView(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : View(context, attrs, defStyleAttr) {
    private val colors: List<Int> = listOf(1, 2)
    private var index: Int = 0
    private val tickRunnable: Runnable = Runnable { cycleColor() }

    private fun scheduleNext() {
        postDelayed(tickRunnable, 100)
    }

    private fun cycleColor() {
        // Post-increment and modulo wrap the index over the list: with two colors, ticks 0, 1, 2
        // pick entries 0, 1, 0.
        this.setBackgroundColor(colors[index++ % colors.size])
        scheduleNext()
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        scheduleNext()
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        this.removeCallbacks(tickRunnable)
    }

    companion object {
        fun attachTo(container: ViewGroup) {
            container.addView(ColorCyclingView(container.context), FrameLayout.LayoutParams(1,1))
        }
    }
}
