/*
 * A broadcast receiver that ignores the intent and runs the lambda. The IntentFilter it is
 * registered with decides which broadcasts reach it.
 */
package app.player2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/** Receives the play/pause action of the picture-in-picture window. */
internal class PlayPauseReceiver(private val onPlayPause: () -> Unit) : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) = onPlayPause()
}
