package app.player

import android.content.Context
import app.playback.PlayerBuilder
import androidx.media3.exoplayer.RenderersFactory as e3_2
import g2.ExoPlayer as w_2
import g2.z1_2
import androidx.media3.exoplayer.source.MediaSource
import y2.f0_2
import androidx.media3.exoplayer.upstream.BandwidthMeter

internal class ExoPlayerBuilder(
    private val appContext: Context,
) : PlayerBuilder {
    private var loadControl: z1_2? = null
    private var renderersFactory: e3_2? = null
    private var bandwidthMeter: BandwidthMeter? = null
    private var analyticsCollector: f0_2? = null
    private var mediaSourceFactory: MediaSource.Factory? = null

    override fun setRenderersFactory(renderersFactory: e3_2): PlayerBuilder {
        this.renderersFactory = renderersFactory
        return this
    }

    override fun setMediaSourceFactory(mediaSourceFactory: MediaSource.Factory): PlayerBuilder {
        this.mediaSourceFactory = mediaSourceFactory
        return this
    }

    override fun setLoadControl(loadControl: z1_2): PlayerBuilder {
        this.loadControl = loadControl
        return this
    }

    /**
     * Not part of PlayerBuilder and returns PlayerBuilder, so it must come first in a chain on
     * ExoPlayerBuilder.
     */
    fun setBandwidthMeter(bandwidthMeter: BandwidthMeter): PlayerBuilder {
        this.bandwidthMeter = bandwidthMeter
        return this
    }

    /**
     * Each call builds a new player. Unset fields stay null and are skipped, leaving the builder's
     * defaults.
     */
    override fun build(): w_2 {
        val builder = w_2.b_2(appContext)
        loadControl?.let(builder::u)
        renderersFactory?.let(builder::w)
        bandwidthMeter?.let(builder::t)
        analyticsCollector?.let(builder::x)
        mediaSourceFactory?.let(builder::v)
        return builder.j()
    }
}
