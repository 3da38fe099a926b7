/*
 * Picture-in-picture helpers for an Activity. Each public entry first checks isPipSupported.
 * enterPip and setPipParams go through pipApply, which runs on the UI thread, checks support and
 * lifecycle again, and builds params holding one play/pause RemoteAction. That action's
 * PendingIntent broadcasts the same action string that registerPlayPauseReceiver listens for, so
 * tapping the PiP button invokes the receiver's callback.
 */
package app.player2

import android.app.Activity
import android.app.PendingIntent
import android.app.PictureInPictureParams
import android.app.RemoteAction
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.graphics.drawable.Icon
import android.os.Build
import android.util.Rational

/**
 * Build PiP params.
 * @param activity current activity
 * @param isPlaying whether video is currently playing (for actions/icon)
 */
private fun buildPipParams(activity: Activity, isPlaying: Boolean): PictureInPictureParams {
    // The ratio is fixed at 16:9 whatever the video's real size.
    val aspectRatio = Rational(16, 9)    // Default 16:9

    // Build the action for the play/pause button
    val actions = mutableListOf<RemoteAction>()

    // This action string must match the IntentFilter in registerPlayPauseReceiver, or taps in the
    // PiP window reach no receiver.
    val intent = Intent("uz.frameplayer.ACTION_PLAY_PAUSE")
    // Request code 1 and an identical action intent on every call, so repeated builds resolve to
    // the same PendingIntent.
    val pendingIntent = PendingIntent.getBroadcast(
        activity.applicationContext,
        1,
        intent,
        PendingIntent.FLAG_IMMUTABLE
    )

    // The icon shows what a tap will do: pause while playing, play while paused.
    val drawableRes = if (isPlaying) {
        android.R.drawable.ic_media_pause
    } else {
        android.R.drawable.ic_media_play
    }

    val remoteAction = RemoteAction(
        Icon.createWithResource(activity, drawableRes),
        if (isPlaying) "Pause" else "Play",
        if (isPlaying) "Pause playback" else "Play playback",
        pendingIntent
    )
    actions.add(remoteAction)

    return PictureInPictureParams.Builder()
        .setAspectRatio(aspectRatio)
        .setActions(actions)
        .build()
}

fun Activity.enterPip(isPlaying: Boolean) {
    if (!isPipSupported()) return
    
    pipApply(isPlaying) { activity, params ->
        activity.enterPictureInPictureMode(params)
    }
}

fun Activity.isPipSupported(): Boolean {
    // The PiP API exists only from Android O (API 26).
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return false
    // Check manifest supports_picture_in_picture
    val activityInfo = packageManager.getActivityInfo(componentName, android.content.pm.PackageManager.GET_META_DATA)
    // The flag reflects the activity's supportsPictureInPicture manifest attribute.
    val supportsPip = (activityInfo.flags and ActivityInfo.FLAG_SUPPORTS_PICTURE_IN_PICTURE) != 0
    if (!supportsPip) return false

    // Check AppOps permission on supported versions
    val appOps = getSystemService(Context.APP_OPS_SERVICE) as? android.app.AppOpsManager
    // From Q, unsafeCheckOpNoThrow replaces the deprecated checkOpNoThrow for the same check.
    val mode = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
        appOps?.unsafeCheckOpNoThrow(
            android.app.AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
            android.os.Process.myUid(),
            packageName
        )
    } else {
        @Suppress("DEPRECATION")
        appOps?.checkOpNoThrow(
            android.app.AppOpsManager.OPSTR_PICTURE_IN_PICTURE,
            android.os.Process.myUid(),
            packageName
        )
    }
    // A user can turn PiP off per app in settings, which yields a mode other than MODE_ALLOWED. A
    // missing AppOpsManager gives a null mode, which also returns false.
    return mode == android.app.AppOpsManager.MODE_ALLOWED
}

/**
 * Apply PiP parameters on the UI thread.
 */
private fun Activity.pipApply(
    isPlaying: Boolean,
    action: (Activity, PictureInPictureParams) -> Unit
) {
    // runOnUiThread runs the block at once on the UI thread and otherwise posts it, so it may run
    // later.
    runOnUiThread {
        applyPipParams(isPlaying, action)
    }
}

/**
 * Apply PiP parameters with lifecycle safety checks.
 */
private fun Activity.applyPipParams(
    isPlaying: Boolean,
    action: (Activity, PictureInPictureParams) -> Unit
) {
    // Checked again because a posted block can run after the activity has started finishing.
    if (!isPipSupported() || isFinishing || isDestroyed) {
        return
    }

    // Any exception from building or applying the params is logged and dropped, so callers never
    // see it.
    try {
        val params = buildPipParams(this, isPlaying)
        action(this, params)
    } catch (e: Exception) {
        android.util.Log.e("PipUtils", "Failed to apply PiP params", e)
    }
}

fun Activity.registerPlayPauseReceiver(onPlayPause: () -> Unit): BroadcastReceiver? {
    if (!isPipSupported()) return null
    
    val receiver = PlayPauseReceiver(onPlayPause)
    val filter = IntentFilter("uz.frameplayer.ACTION_PLAY_PAUSE")
    // From Android 13, a runtime-registered receiver needs an explicit export flag.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED)
    } else {
        registerReceiver(receiver, filter)
    }
    // Returns null when PiP is unsupported. Otherwise the caller holds the receiver and must
    // unregister it.
    return receiver
}

/**
 * Update PiP parameters with play/pause state, using shared apply logic.
 */
fun Activity.setPipParams(isPlaying: Boolean) {
    // Updates the actions (the play/pause icon) without entering PiP.
    if (!isPipSupported()) return
    
    pipApply(isPlaying) { activity, params ->
        activity.setPictureInPictureParams(params)
    }
}
