/*
 * The three video scaling modes, which SurfaceHolder maps to resize modes.
 */
package app.playback

enum class AspectRatio { FIT, ZOOM, FILL }
