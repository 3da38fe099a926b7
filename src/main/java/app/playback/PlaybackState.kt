/*
 * Two state sets: the one the view reports to Flutter, and the player's own state, which
 * MediaUtils.toPlayerState maps from Media3's ints. RepeatMode maps both ways through MediaUtils.
 */
package app.playback

/** The state the view reports to Flutter as "playerState". */
enum class PlaybackState { LOADING, LOADED, IDLE, ERROR, SEEKING }

/** The player's own state: 1 idle, 2 buffering, 3 ready, 4 ended. */
enum class PlayerState { IDLE, BUFFERING, READY, ENDED }

enum class RepeatMode { OFF, ONE, ALL }
