/*
 * Calls onUpdate over and over on the given Handler, scheduling the next call after each one,
 * until stop or dispose cancels the pending tick. start cancels any pending tick before
 * scheduling, so calling it twice leaves a single loop.
 */
package app.player2

import android.os.Handler
import android.util.Log

class UpdateTicker(
    private val handler: Handler,
    private val intervalMs: Long = 1000L,
    private val defaultSpeed: Float = 1.0f,
    onUpdate: () -> Unit
) : Disposable {
    private var playbackSpeed = 1.0f
    private val tickRunnable = Runnable { runTick(onUpdate) }

    /**
     * Divides the interval by the speed but never goes below the interval itself. At 1000 ms,
     * speed 2 gives 500, which is raised to 1000, while speed 0.5 gives 2000.
     */
    private fun getDelay(): Long {
        val delay = (intervalMs / playbackSpeed).toLong()
        return delay.coerceAtLeast(intervalMs)
    }

    private fun runTick(onUpdate: () -> Unit) {
        onUpdate()
        scheduleNext()
    }

    private fun scheduleNext() {
        handler.postDelayed(tickRunnable, getDelay())
    }

    private fun cancelTick() {
        handler.removeCallbacks(tickRunnable)
    }

    override fun dispose() {
        stop()
    }

    fun setPlaybackSpeed(speed: Float) {
        // A speed of zero is replaced by defaultSpeed, so getDelay never divides by zero.
        playbackSpeed = if (speed == 0f) defaultSpeed else speed
    }

    fun start() {
        Log.d(tag, "Update ticker started")
        cancelTick()
        scheduleNext()
    }

    fun stop() {
        Log.d(tag, "Update ticker stopped")
        cancelTick()
    }

    companion object {
        private val tag = UpdateTicker::class.simpleName
    }
}
