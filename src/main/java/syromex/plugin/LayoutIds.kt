/*
 * Constant names for the player layouts and the debug overlay layout in the app's resources.
 */
package syromex.plugin

import uz.frame.app.R

/** Layouts the player view inflates. */
object LayoutIds {
    const val textureViewPlayer = R.layout.texture_view_player
    const val surfaceViewPlayer = R.layout.surface_view_player
    const val DebugOverlayId = R.layout.debug_overlay
}
