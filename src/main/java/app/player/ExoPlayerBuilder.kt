/*
 * Gathers optional ExoPlayer components through chained setters and applies them in build() to a
 * fresh ExoPlayer.Builder for the held application context. Each setter only stores its argument
 * and returns this builder, so callers set everything first and call build() last. Any component
 * still null at build time is skipped, so the ExoPlayer.Builder default applies.
 */
package app.player

import android.content.Context
import app.playback.PlayerBuilder
import androidx.media3.exoplayer.RenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.LoadControl
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.trackselection.TrackSelector
import androidx.media3.exoplayer.upstream.BandwidthMeter

internal class ExoPlayerBuilder(
    private val appContext: Context,
) : PlayerBuilder {
    private var loadControl: LoadControl? = null
    private var renderersFactory: RenderersFactory? = null
    private var bandwidthMeter: BandwidthMeter? = null
    private var trackSelector: TrackSelector? = null
    private var mediaSourceFactory: MediaSource.Factory? = null

    override fun setRenderersFactory(renderersFactory: RenderersFactory): PlayerBuilder {
        this.renderersFactory = renderersFactory
        return this
    }

    override fun setMediaSourceFactory(mediaSourceFactory: MediaSource.Factory): PlayerBuilder {
        this.mediaSourceFactory = mediaSourceFactory
        return this
    }

    override fun setLoadControl(loadControl: LoadControl): PlayerBuilder {
        this.loadControl = loadControl
        return this
    }

    /**
     * This setter is declared only on this class, so a chain must call it while the receiver is
     * still typed as ExoPlayerBuilder; the other setters return PlayerBuilder.
     */
    fun setBandwidthMeter(bandwidthMeter: BandwidthMeter): PlayerBuilder {
        this.bandwidthMeter = bandwidthMeter
        return this
    }

    /**
     * Every call creates a new ExoPlayer.Builder, so one configured builder can produce many
     * independent players with the same components.
     */
    override fun build(): ExoPlayer {
        val builder = ExoPlayer.Builder(appContext)
        loadControl?.let(builder::setLoadControl)
        renderersFactory?.let(builder::setRenderersFactory)
        bandwidthMeter?.let(builder::setBandwidthMeter)
        trackSelector?.let(builder::setTrackSelector)
        mediaSourceFactory?.let(builder::setMediaSourceFactory)
        return builder.build()
    }
}
