/*
 * Constant names for the player view and debug text ids in the player layouts.
 */
package syromex.plugin

import uz.frame.app.R

/** View ids inside the player layouts. */
object ResourceIds {
    const val playerView = R.id.player_view
    const val DebugOverlayTextId = R.id.debug_text
}
