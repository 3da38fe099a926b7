/*
 * The player pool's contracts. Each builder setter returns the builder, so calls chain before
 * build(). PlayerFactory lends an ExoPlayer under a media name, and the player comes back through
 * returnPlayer with that same name. PlaybackComponentProvider pairs the pool with source creation.
 * The tests pass true for isHls on an .m3u8 URL.
 */
package app.playback

import androidx.media3.common.MediaItem
import androidx.media3.exoplayer.RenderersFactory
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.LoadControl

/** Builds a new player from the parts set on it. */
interface PlayerBuilder {
    fun setRenderersFactory(renderersFactory: RenderersFactory): PlayerBuilder
    fun setMediaSourceFactory(mediaSourceFactory: MediaSource.Factory): PlayerBuilder
    fun setLoadControl(loadControl: LoadControl): PlayerBuilder
    fun build(): ExoPlayer
}

/** Hands out players by media name and takes them back. */
interface PlayerFactory {
    fun acquirePlayer(name: String): ExoPlayer
    fun returnPlayer(player: ExoPlayer, name: String)
}

/** The player pool and the media sources it plays. */
interface PlaybackComponentProvider {
    fun getPlayerPool(): PlayerFactory
    fun createMediaSource(mediaItem: MediaItem, isHls: Boolean): MediaSource
}
