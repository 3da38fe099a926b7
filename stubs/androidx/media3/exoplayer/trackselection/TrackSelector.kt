// Stand-in for Media3's TrackSelector, which the player's builder can be given (setTrackSelector).
package androidx.media3.exoplayer.trackselection

/**
 * Has no selection methods, unlike Media3's abstract class.
 */
abstract class TrackSelector
