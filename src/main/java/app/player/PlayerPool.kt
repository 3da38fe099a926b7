/*
 * Keeps idle ExoPlayers in lists keyed by a media name, so a later request for the same name can
 * reuse a player instead of building one. acquirePlayer takes the most recently returned player
 * for that name, or builds a new one when none is idle. returnPlayer clears and stops the player
 * first, then either stores it or releases it once the idle total reaches poolSize.
 */
package app.player

import android.util.Log
import app.playback.PlayerBuilder
import app.playback.PlayerFactory
import androidx.media3.exoplayer.ExoPlayer

internal class PlayerPool(
    private val playerFactory: PlayerBuilder,
    private val poolSize: Int,
) : PlayerFactory {
    companion object {
        private const val TAG = "PlayerPoolImpl"
    }

    /**
     * Only idle players are held here; players handed out by acquirePlayer are not tracked or
     * counted.
     */
    private val playersByMedia = HashMap<String, MutableList<ExoPlayer>>(poolSize, 1f)

    override fun returnPlayer(player: ExoPlayer, name: String) {
        player.clearMediaItems()
        player.c(null)
        player.n0(null)
        player.stop()
        player.n()

        Log.d(TAG, "media: $name. clearing player state")

        // Counts idle players under every name. With poolSize 3 and three already stored, a fourth
        // returned player is released.
        val playerCount = playersByMedia.values.sumOf { players -> players.size }
        if (playerCount >= poolSize) {
            // pool is full. This is not from pool
            Log.w(TAG, "media: $name. Player is full or not from the pool, releasing player")
            player.release()
            return
        }

        val players = playersByMedia.getOrPut(name) { ArrayList() }
        // Returning the same player twice does not create a duplicate entry.
        if (!players.contains(player)) {
            players += player
        }
    }

    override fun acquirePlayer(name: String): ExoPlayer {
        // Takes from the end of the list, so the player returned most recently for this name is
        // reused first.
        val player = playersByMedia[name]?.removeLastOrNull()
        if (player != null) {
            Log.d(TAG, "media: $name. Acquired player from the pool")
            return player
        }

        Log.d(TAG, "media: $name. Creating new player")
        return playerFactory.build()
    }
}
