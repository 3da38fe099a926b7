/*
 * Forwards screen-on and screen-off broadcasts to the two callbacks given at construction, and
 * both callbacks do nothing by default. Listening starts in init and lasts until dispose
 * unregisters the receiver from the same context it was registered with.
 */
package app.player2

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build

internal class ScreenStateReceiver(private val context: Context,
    private val onScreenOff: () -> Unit = {},
    private val onScreenOn: () -> Unit = {}) : BroadcastReceiver(), Disposable {
    // Registers itself on construction. dispose() must run once to unregister, because
    // unregistering a receiver that isn't registered throws.
    init {
        val intentFilter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_SCREEN_ON)
        }
        // From API 33 the flagged overload is called with RECEIVER_EXPORTED. Older versions use
        // the two-argument call, and the lint warning about the missing flag is suppressed.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(this, intentFilter, Context.RECEIVER_EXPORTED)
        } else {
            @Suppress("UnspecifiedRegisterReceiverFlag")
            context.registerReceiver(this, intentFilter)
        }
    }

    override fun dispose() {
        context.unregisterReceiver(this)
    }

    override fun onReceive(context: Context, intent: Intent) {
        // Actions other than screen on and screen off are ignored.
        when (intent.action) {
            Intent.ACTION_SCREEN_ON -> onScreenOn()
            Intent.ACTION_SCREEN_OFF -> onScreenOff()
        }
    }
}
