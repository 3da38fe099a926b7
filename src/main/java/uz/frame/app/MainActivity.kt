/*
 * Flutter host activity that attaches the player plugin when created, picks surface or texture
 * rendering by device, and hides its window's decor view between onStop and onStart.
 */
package uz.frame.app

import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.View
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.android.RenderMode
import syromex.plugin.PlayerPlugin

class MainActivity : FlutterActivity() {

    override fun getRenderMode(): RenderMode {
        return if (
            android.os.Build.VERSION.SDK_INT >= 34 &&
            android.os.Build.MANUFACTURER == "samsung"
        ) {
            // Samsung devices on API 34 and later render through a texture
            RenderMode.texture
        } else {
            // Every other device or API level renders to a surface.
            RenderMode.surface
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Runs after super.onCreate, so the base activity's Flutter setup has already happened.
        PlayerPlugin.attach(this@MainActivity)
        ub.b_2.f(2)
    }

    override fun onPictureInPictureModeChanged(isInPictureInPictureMode: Boolean, newConfig: Configuration) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig)
    }

    override fun onUserLeaveHint() {
        super.onUserLeaveHint()
    }

    override fun onStart() {
        super.onStart()
        this.window.decorView.visibility = View.VISIBLE
    }

    override fun onStop() {
        super.onStop()
        // The decor view stays GONE while the activity is stopped and becomes visible again only
        // in onStart.
        this.window.decorView.visibility = View.GONE
    }
}
