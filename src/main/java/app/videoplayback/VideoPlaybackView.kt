/*
 * Embeds an ExoPlayer borrowed from a shared pool in a FrameLayout, binds it to an inflated
 * PlayerView and relays player events to a PlayerCallback. Construction needs a current activity:
 * it acquires the player for the initial URL, builds bitrate, volume, screen, network and position
 * helpers, attaches one Player.Listener, then applies the initial params, which prepare and start
 * playback. The listener, the ticker and the public setters share playbackParams, lastMediaId and
 * videoSizeAvailable, and a DebugOverlay collects state for refreshState. dispose must be called
 * to hand the player back to the pool and release every receiver and callback.
 */
package app.videoplayback

import android.app.Activity
import android.content.BroadcastReceiver
import android.content.Context
import android.graphics.Color
import android.net.ConnectivityManager
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.FrameLayout

import androidx.media3.ui.PlayerView

import activity.ActivityProvider

import androidx.media3.database.DatabaseIOException

import androidx.media3.exoplayer.SeekParameters
import androidx.media3.exoplayer.ExoPlayer

import syromex.plugin.LayoutIds
import syromex.plugin.SyroMexComponents
import syromex.plugin.ResourceIds

import androidx.media3.common.MediaItem
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.PlaybackParameters
import androidx.media3.common.Player
import androidx.media3.common.VideoSize

import app.playback.AspectRatio
import app.playback.AudioTrack
import app.playback.PlaybackParams
import app.playback.PlaybackState
import app.playback.PlayerCallback
import app.playback.RepeatMode
import app.playback.TextTrack
import app.playback.Tracks

import app.player2.ColorCyclingView
import app.player2.CompositeDisposable
import app.player2.DebugOverlay
import app.player2.MediaUtils
import app.player2.enterPip
import app.player2.isPipSupported
import app.player2.registerPlayPauseReceiver
import app.player2.setPipParams
import app.player2.PlatformViewType
import app.player2.ScreenStateReceiver
import app.player2.SurfaceHolder
import app.player2.TrackSelector
import app.player2.UpdateTicker
import app.player2.VideoBitrateController
import app.player2.VolumeObserver

/**
 * Construction throws when no activity is current, and it may throw DatabaseIOException through
 * applyPlaybackParams.
 */
class VideoPlaybackView @Throws(DatabaseIOException::class) constructor(
    private val context: Context,
    private val callback: PlayerCallback,
    initialParams: PlaybackParams,
    surfaceType: PlatformViewType = PlatformViewType.TEXTURE_VIEW,
) : FrameLayout(context) {

    companion object {
        private val TAG = VideoPlaybackView::class.simpleName
    }

    /**
     * Supplies the player pool, the auth token store and the media source factory used below.
     */
    private val dependencies = SyroMexComponents.getInstance(context)
    /**
     * Holds the params last applied, kept current by the setters and by repeat mode changes that
     * come from the player; only this class writes it.
     */
    var playbackParams: PlaybackParams = PlaybackParams.empty
        private set
    /**
     * While true, onPositionTick sends no position or buffer updates, so a drag in progress is not
     * overwritten; the JvmName gives Java callers a setter of that name.
     */
    @set:JvmName("setIsSliderBeingDragged")
    var isSliderBeingDragged: Boolean = false

    /**
     * The mediaId for which onContentLoaded was last sent; applyTrackInfo compares against it, so
     * content is reported only once per mediaId.
     */
    private var lastMediaId: String = ""
    /**
     * Cleared for each new media source and set by markVideoSizeReady; LOADED is sent by whichever
     * of STATE_READY and video size readiness arrives second.
     */
    private var videoSizeAvailable = false

    /**
     * The main looper handler is shared by VolumeObserver and UpdateTicker.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Everything registered here is released together in dispose.
     */
    private val subscriptions = CompositeDisposable()
    /**
     * Collects player, network, size and bitrate state for the overlay that refreshState shows.
     */
    private val playerStateHolder = DebugOverlay()

    /**
     * Kept so that dispose can unregister the callback.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null
    private var pipReceiver: BroadcastReceiver? = null

    private val connectivityManager: ConnectivityManager

    /** The activity current at construction; pipReceiver is registered on it. */
    private val activity: Activity

    private val player: ExoPlayer
    private val playerView: PlayerView
    private val surfaceHolder: SurfaceHolder
    private val trackController: VideoBitrateController
    private val volumeController: VolumeObserver
    private val trackSelector: TrackSelector
    private val positionTracker: UpdateTicker

    init {
        // Throws IllegalStateException when ActivityProvider has no current activity, which aborts
        // construction.
        activity = getCurrentActivityOrNull() ?: error("currentActivity is null")

        Log.d(TAG, "Initializing with playback params $initialParams...")

        connectivityManager = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager

        // The player is borrowed under the initial URL, and dispose returns it under the URL that
        // is current at that moment.
        player = dependencies.storage.getPlayerPool().acquirePlayer(initialParams.url)
        // Passing false means the player does not handle audio focus itself.
        player.setAudioAttributes(AudioAttributes.DEFAULT, false)

        val inflater = LayoutInflater.from(activity)
        val playerViewId = when (surfaceType) {
            PlatformViewType.TEXTURE_VIEW -> LayoutIds.textureViewPlayer
            PlatformViewType.SURFACE_VIEW -> LayoutIds.surfaceViewPlayer
        }
        // Inflating with this as the root attaches the layout to this view, and the !! throws when
        // the layout has no view with ResourceIds.playerView.
        playerView = inflater.inflate(playerViewId, this)
            .findViewById<PlayerView>(ResourceIds.playerView)!!

        // A transparent shutter lets the background behind this view show until the first frame is
        // drawn.
        playerView.setShutterBackgroundColor(Color.TRANSPARENT)
        playerView.player = player

        surfaceHolder = SurfaceHolder(playerView)

        // Bitrate changes reach the callback through forwardVideoBitrate.
        trackController = VideoBitrateController(activity, player, playerStateHolder, ::forwardVideoBitrate)
        subscriptions.register(trackController)

        volumeController = VolumeObserver(activity, mainHandler, player, ::forwardVolume)
        subscriptions.register(volumeController)

        trackSelector = TrackSelector(player)

        // The receiver pauses playback through pauseIfPlaying when it fires.
        subscriptions.register(ScreenStateReceiver(activity, ::pauseIfPlaying))

        // Connection loss and restoration update the overlay, and a restored connection may retry
        // playback.
        networkCallback = MediaUtils.registerNetworkCallback(
            activity,
            connectivityManager,
            onRestored = ::onConnectionRestored,
            onLost = ::onConnectionLost,
        )

        player.addListener(
            object : Player.Listener {
                // Each change updates the overlay, sends the mapped player state, sends
                // state-specific buffer, position and playback updates, then refreshes the PiP
                // params.
                override fun onPlaybackStateChanged(state: Int) {
                    playerStateHolder.update { it.setState(state) }

                    val playbackState = MediaUtils.toPlayerState(state)
                    callback.onPlayerStateChanged(playbackState)

                    when (state) {
                        Player.STATE_BUFFERING -> {
                            callback.onBufferChanged(player.bufferedPercentage)
                            callback.onPlaybackStateChanged(PlaybackState.LOADING)
                        }

                        Player.STATE_READY -> {
                            if (videoSizeAvailable) {
                                Log.d(TAG, "Video size already available - delivering LOADED")
                                callback.onPlaybackStateChanged(PlaybackState.LOADED)
                            } else {
                                Log.d(TAG, "Video size not yet available - skipping LOADED")
                            }
                            // Reports onContentLoaded once per mediaId, as soon as the duration is
                            // known.
                            applyTrackInfo()
                        }

                        // Position is sent as duration over duration because onPositionTick stops
                        // reporting once the player has ended.
                        Player.STATE_ENDED -> {
                            callback.onBufferChanged(0)
                            callback.onPositionChanged(player.duration, player.duration)
                            callback.onPlaybackStateChanged(PlaybackState.IDLE)
                        }

                        Player.STATE_IDLE -> {
                            callback.onBufferChanged(0)
                            callback.onPlaybackStateChanged(PlaybackState.IDLE)
                        }
                    }

                    activity.setPipParams(player.isPlaying)
                }

                // ERROR and the exception always reach the callback first; recoverable errors then
                // retry, and all other errors pause.
                override fun onPlayerError(error: PlaybackException) {
                    callback.onPlaybackStateChanged(PlaybackState.ERROR)
                    callback.onError(error)

                    if (MediaUtils.isRecoverable(error)) {
                        // ExoPlayer goes to STATE_IDLE after an error, so retryPlayer prepares it
                        // again.
                        retryPlayer()
                        Log.e(TAG, "Recoverable player error: ${error.message}", error)
                    } else {
                        player.pause()
                        Log.e(TAG, "Unrecoverable player error: ${error.message}", error)
                    }
                }

                // Keeps playbackParams in line with repeat mode changes that do not come through
                // setRepeatMode.
                override fun onRepeatModeChanged(repeatMode: Int) {
                    super.onRepeatModeChanged(repeatMode)
                    playbackParams = playbackParams.copy(repeatMode = MediaUtils.toRepeatMode(repeatMode))
                }

                override fun onVideoSizeChanged(videoSize: VideoSize) {
                    Log.d(TAG, "Video size changed: ${videoSize.width}x${videoSize.height}")
                    playerStateHolder.update { it.setVideoSize(videoSize) }
                    // surfaceHolder receives markVideoSizeReady as a callback and decides when to
                    // call it.
                    surfaceHolder.onVideoSizeChanged(videoSize, ::markVideoSizeReady)
                }

                // When applyTrackInfo returns true, onContentLoaded has already delivered these
                // tracks, so onTracksAvailable is sent only otherwise; for example, later changes
                // to the same media land here.
                override fun onTracksChanged(tracks: androidx.media3.common.Tracks) {
                    val trackInfo = trackSelector.extractTracks(tracks)
                    if (!applyTrackInfo(trackInfo)) callback.onTracksAvailable(trackInfo)
                }

                override fun onIsPlayingChanged(isPlaying: Boolean) {
                    activity.setPipParams(isPlaying)
                    playerStateHolder.update { it.setPlaying(isPlaying) }
                }

                // LOADED is sent only when the player is already READY; otherwise the flag lets
                // the next STATE_READY send it.
                private fun markVideoSizeReady() {
                    if (player.playbackState == Player.STATE_READY) callback.onPlaybackStateChanged(PlaybackState.LOADED)
                    videoSizeAvailable = true
                }
            },
        )

        // Ticks drive onPositionTick, and the ticker is started by applyPlaybackParams.
        positionTracker = UpdateTicker(
            handler = mainHandler,
            onUpdate = ::onPositionTick,
        )
        subscriptions.register(positionTracker)

        // Must come after the listener and ticker exist, because it prepares, plays and starts the
        // ticker.
        applyPlaybackParams(initialParams)

        // A play/pause broadcast toggles playback and refreshes the PiP params on the
        // construction-time activity.
        pipReceiver = activity.registerPlayPauseReceiver {
            togglePlayPause(activity)
        }
    }

    val playbackSpeed: Float
        get() = player.playbackParameters.speed

    var isMuted: Boolean
        get() = volumeController.isMuted()
        set(value) {
            volumeController.setMuted(value)
        }

    var volume: Float
        get() = volumeController.getVolume()
        set(value) {
            volumeController.setVolume(value)
        }

    val currentPosition: Long
        get() = player.currentPosition

    private fun isIdleOrEnded(player: ExoPlayer): Boolean {
        val state = player.playbackState
        return setOf(Player.STATE_IDLE, Player.STATE_ENDED).contains(state)
    }

    private fun applyConnected() {
        playerStateHolder.update { it.setHasNetwork(true) }
    }

    private fun applyDisconnected() {
        playerStateHolder.update { it.setHasNetwork(false) }
    }

    /**
     * Records the current and buffered positions and the bandwidth meter's bitrate estimate on the
     * overlay.
     */
    private fun applyPlaybackSnapshot() {
        playerStateHolder.update {
            it.setPositions(player.currentPosition, player.bufferedPosition)
            it.setBitrateEstimate(SyroMexComponents.getInstance(context).bandwidthMeter.getBitrateEstimate())
        }
    }

    /**
     * Returns false while the duration is C.TIME_UNSET or this mediaId has already been reported;
     * otherwise it reports the content, stores the mediaId and returns true.
     */
    private fun applyTrackInfo(tracks: Tracks = trackSelector.extractTracks(player.currentTracks)): Boolean {
        return when {
            player.duration == C.TIME_UNSET -> false
            lastMediaId == playbackParams.mediaId -> false
            else -> {
                callback.onContentLoaded(playbackParams, player.duration, tracks)
                trackController.logAvailableBitrates(tracks.video)
                lastMediaId = playbackParams.mediaId

                playerStateHolder.update { state ->
                    state.setVideoBitrates(tracks.video)
                }

                ColorCyclingView.attachTo(playerView)
                true
            }
        }
    }

    /**
     * Acts only in STATE_IDLE: when an error is present it prepares again, then plays; in any
     * other state it does nothing.
     */
    private fun retryPlayer() {
        Log.d(TAG, "retryPlayer, error: ${player.playerError}")

        if (player.playbackState == Player.STATE_IDLE) {
            if (player.playerError != null) {
                Log.d(TAG, "Retrying preparing player")
                player.prepare()
            }
            Log.d(TAG, "Player has no error, simple play should be enough")
            player.play()
        } else {
            Log.d(TAG, "Player is not in idle, no need to retry playback.")
        }
    }

    private fun getCurrentActivityOrNull(): Activity? {
        return ActivityProvider.getInstance().getCurrentActivity()
    }

    private fun forwardVideoBitrate(autoBitrateEnabled: Boolean, bitrate: Int) {
        callback.onVideoBitrateChanged(autoBitrateEnabled, bitrate)
    }

    private fun forwardVolume(level: Float) {
        callback.onVolumeChanged(level)
    }

    /**
     * Checks playWhenReady rather than isPlaying, so a player that is buffering with intent to
     * play is also paused.
     */
    private fun pauseIfPlaying() {
        if (player.playWhenReady) player.pause()
    }

    private fun onConnectionRestored() {
        Log.d(TAG, "Connection is back, should retry playback: ${player.playWhenReady}.")
        // The retry happens only when player.playWhenReady holds. The network flag is recorded either way.
        if (player.playWhenReady) retryPlayer()
        applyConnected()
    }

    private fun onConnectionLost() {
        Log.d(TAG, "No internet connection.")
        applyDisconnected()
    }

    /**
     * Skips while the slider is dragged or the player is idle or ended; otherwise it sends buffer
     * and position and refreshes the overlay.
     */
    private fun onPositionTick() {
        if (isSliderBeingDragged || isIdleOrEnded(player)) return

        callback.onBufferChanged(player.bufferedPercentage)
        callback.onPositionChanged(player.currentPosition, player.duration)
        applyPlaybackSnapshot()
    }

    /**
     * The PiP params are refreshed from isPlaying as read after the toggle.
     */
    private fun togglePlayPause(activity: Activity) {
        if (player.isPlaying) player.pause() else player.play()
        activity.setPipParams(player.isPlaying)
    }

    /**
     * Returns the player to the pool under the current playbackParams.url, releases the
     * subscriptions, then unregisters the PiP receiver and the network callback.
     */
    fun dispose() {
        Log.d(TAG, "dispose")
        dependencies.storage.getPlayerPool().returnPlayer(player, playbackParams.url)
        subscriptions.dispose()
        pipReceiver?.let { receiver ->
            runCatching { activity.unregisterReceiver(receiver) }
        }
        networkCallback?.let(connectivityManager::unregisterNetworkCallback)
    }

    fun enterPictureInPicture() {
        if (!isPipSupported()) {
            Log.e(TAG, "PiP mode is not supported on this Android version.")
            return
        }

        // Picture-in-picture also needs player.playWhenReady to hold and a state other than idle or ended.
        if (!player.playWhenReady || setOf(Player.STATE_IDLE, Player.STATE_ENDED).contains(player.playbackState)) {
            Log.e(TAG, "Conditions not met for PiP: player not ready.")
            return
        }

        // The view must be laid out with a nonzero size before PiP is allowed.
        val width = playerView.width
        val height = playerView.height
        if (width <= 0 || height <= 0) {
            Log.e(TAG, "PlayerView width or height is zero. PiP not possible.")
            return
        }

        // PiP is entered on the activity current now, which can differ from the activity stored at
        // construction.
        getCurrentActivityOrNull()?.let { it.enterPip(player.isPlaying) }
        player.playWhenReady = true
        player.play()
    }

    fun isPipSupported(): Boolean {
        val activity = getCurrentActivityOrNull()
        return activity != null && activity.isPipSupported()
    }

    fun onOrientationTriggered() {
        Log.e(TAG, "Orientation Triggered")
    }

    fun pause() {
        player.pause()
    }

    fun resumeOrRetry() {
        // With an error present, retryPlayer prepares again if the player is idle; without one, it
        // simply plays.
        if (player.playerError != null) retryPlayer() else player.play()
    }

    @Throws(DatabaseIOException::class)
    fun applyPlaybackParams(playbackParams: PlaybackParams) {
        // The new params and repeat mode are stored before the validity check, so invalid params
        // still replace the stored ones.
        val previousParams = this.playbackParams
        this.playbackParams = playbackParams
        setRepeatMode(playbackParams.repeatMode)

        if (!playbackParams.isValid()) {
            Log.e(TAG, "Invalid playback params: $playbackParams")
            return
        }

        // Only a non-empty token is pushed to the token store.
        playbackParams.jwtToken?.takeIf { it.isNotEmpty() }?.let { token ->
            dependencies.authTokenStore.setToken(token)
        }

        // The source is rebuilt only when the player is idle or ended, or the URL changed. The
        // same URL only reapplies track preferences.
        if (isIdleOrEnded(player) || playbackParams.url != previousParams.url) {
            Log.d(TAG, "Preparing player for a new media source: $playbackParams")
            val mediaItem = MediaItem.fromUri(playbackParams.url)
            val mediaSource = dependencies.requestHandler.createMediaSource(mediaItem, playbackParams.sourceConfig)
            player.setMediaSource(mediaSource)

            // The bitrate and track preferences are set before prepare, so they apply to the new
            // source.
            setBitrate(playbackParams.bitrate)

            trackSelector.applyPlaybackParams(playbackParams)

            // Cleared so that LOADED waits for the new source's video size.
            videoSizeAvailable = false
            Log.d(TAG, "Prepare player is called")
            player.prepare()
        } else {
            Log.d(TAG, "Requested to play the same content, player preparation skipped.")
            trackSelector.applyPlaybackParams(playbackParams)
        }

        // Seeks only for a positive start position; null or zero keeps the current position.
        playbackParams.startPosition?.takeIf { it > 0 }?.let { position ->
            player.seekTo(position)
        }

        // Both branches end by playing and starting the ticker.
        player.play()
        positionTracker.start()
    }

    /**
     * The target is clamped to the range zero to duration; for example, at 50_000 ms with a
     * duration of 60_000, +20_000 gives 60_000 and -70_000 gives 0. SeekParameters.c is set before
     * the seek.
     */
    fun seekBy(position: Long) {
        (player.currentPosition + position)
            .coerceIn(0, player.duration.coerceAtLeast(0))
            .also {
                player.setSeekParameters(SeekParameters.c)
                player.seekTo(it)
            }
        callback.onPlaybackStateChanged(PlaybackState.SEEKING)
    }

    fun seekToFraction(globalPosition: Double) {
        // The fraction is multiplied by the duration without clamping; for example, 0.25 × 120_000
        // ms gives 30_000.
        val seekPosition = (globalPosition * player.duration).toLong()
        player.seekTo(seekPosition)
        callback.onPlaybackStateChanged(PlaybackState.SEEKING)
    }

    /**
     * The ratio is applied to the surface and recorded on the overlay.
     */
    fun setAspectRatio(aspectRatio: AspectRatio, flagApplyYScaleType: Boolean) {
        surfaceHolder.setAspectRatio(aspectRatio, flagApplyYScaleType)

        playerStateHolder.update { state ->
            state.setAspectRatio(aspectRatio)
        }
    }

    fun setAudioTrack(track: AudioTrack) {
        // The preference is stored in playbackParams, and the track selector then reapplies the
        // full params.
        playbackParams = playbackParams.copy(preferredAudioTrack = track)
        trackSelector.applyPlaybackParams(playbackParams)
    }

    fun setBitrate(bitrate: Int) {
        trackController.setVideoBitrate(bitrate)
    }

    fun setJwtToken(token: String) {
        // The token is stored in playbackParams and also pushed to the token store.
        playbackParams = playbackParams.copy(jwtToken = token)
        dependencies.authTokenStore.setToken(token)
        Log.d(TAG, "JWT token updated")
    }

    fun setPlaybackSpeed(speed: Float) {
        Log.d(TAG, "Playback speed changed to: $speed")
        // The ticker is told the speed, and the player gets it with the pitch held at 1.0.
        positionTracker.setPlaybackSpeed(speed)
        player.playbackParameters = PlaybackParameters(speed, 1.0f)
    }

    fun setRepeatMode(repeatMode: RepeatMode) {
        // The listener's onRepeatModeChanged later copies the same value back into playbackParams.
        playbackParams = playbackParams.copy(repeatMode = repeatMode)
        player.repeatMode = MediaUtils.toPlayerRepeatMode(repeatMode)
    }

    fun setTextTrack(track: TextTrack) {
        playbackParams = playbackParams.copy(preferredTextTrack = track)
        trackSelector.applyPlaybackParams(playbackParams)
    }

    /**
     * Returns early when there is no subtitle view. The scale is used as a text size in dip, and
     * the padding is converted to pixels; for example, 16 dp at density 2.0 gives 32 px.
     */
    fun setSubtitleTextSize(scale: Float, bottomPaddingDp: Float) {
        val sv = playerView.subtitleView ?: return
        sv.setFixedTextSize(TypedValue.COMPLEX_UNIT_DIP, scale)
        val padPx = TypedValue.applyDimension(
            TypedValue.COMPLEX_UNIT_DIP,
            bottomPaddingDp,
            sv.resources.displayMetrics,
        ).toInt()
        sv.setPadding(sv.paddingLeft, sv.paddingTop, sv.paddingRight, padPx)
    }

    fun refreshState() {
        // Shows the overlay's collected state on playerView.
        playerStateHolder.show(context, playerView)
    }
}
