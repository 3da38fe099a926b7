/*
 * Starts MainActivity under Robolectric, with MediaInitProvider set up first, and checks the
 * wiring seen through its Flutter engine: the application class, the current activity, the
 * frame_player channel and the player view factory. The second test attaches PlayerPlugin to a
 * separate engine with a context whose assets lack version.properties, expects that attach to
 * throw and register nothing, and then expects an attach with the real context to register the
 * channel and factory.
 */
package uz.frame.app

import activity.ActivityProvider
import android.content.ContextWrapper
import android.content.res.AssetManager
import android.os.Build
import app.player2.MediaUtils
import app.plugin.FlutterPlugin.FlutterPluginBinding
import io.flutter.embedding.engine.FlutterEngine
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import syromex.plugin.PlayerPlugin
import uz.frame.frame_player.MediaInitProvider

@RunWith(RobolectricTestRunner::class)
class StartTest {
    private fun start(): MainActivity {
        Robolectric.setupContentProvider(MediaInitProvider::class.java)
        return Robolectric.buildActivity(MainActivity::class.java).setup().get()
    }

    @Test
    fun appStartsAndFramePlayerAnswers() {
        val activity = start()
        assertTrue(activity.application is App)
        assertSame(activity, ActivityProvider.getInstance().getCurrentActivity())
        val engine = activity.flutterEngine
        val version = engine.dartExecutor.invokeMethod("frame_player", "getPlatformVersion")
        // The answer is Android plus the sandbox's release string.
        assertEquals("Android ${Build.VERSION.RELEASE}", version.value)
        // getVolume has no handler on this channel, so the reply is notImplemented.
        assertTrue(engine.dartExecutor.invokeMethod("frame_player", "getVolume").notImplemented)
        assertTrue(engine.platformViewRegistry.hasFactory("plugins.frame/flutter_player"))
    }

    @Test
    fun failedVersionCheckRegistersNothingAndIsRetried() {
        val activity = start()
        // A fresh process has not validated yet.
        PlayerPlugin::class.java.getDeclaredField("validated").apply { isAccessible = true }.setBoolean(null, false)
        // A fresh engine, so no handler from the activity's own engine masks the result.
        val engine = FlutterEngine(activity)
        fun binding(context: android.content.Context) = FlutterPluginBinding(
            context, engine, engine.dartExecutor, engine.renderer, engine.platformViewRegistry, null, null
        )
        // Assets without version.properties: reading it fails.
        val noAsset = object : ContextWrapper(activity.applicationContext) {
            // System assets hold only framework resources, none of the app's files.
            override fun getAssets(): AssetManager = AssetManager.getSystem()
        }
        val failed = runCatching { PlayerPlugin().onAttachedToEngine(binding(noAsset)) }
        assertTrue(failed.isFailure)
        assertTrue(runCatching { MediaUtils.verifyVersion("version=".byteInputStream()) }.isFailure)
        assertFalse(engine.dartExecutor.hasHandler("frame_player"))
        assertFalse(engine.dartExecutor.hasHandler("media_core/download"))
        assertFalse(engine.platformViewRegistry.hasFactory("plugins.frame/flutter_player"))

        // The same engine accepts a second attach once the real assets are readable.
        PlayerPlugin().onAttachedToEngine(binding(activity.applicationContext))
        assertTrue(engine.dartExecutor.hasHandler("frame_player"))
        assertTrue(engine.platformViewRegistry.hasFactory("plugins.frame/flutter_player"))
    }
}
