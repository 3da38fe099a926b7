// Stand-in for Media3's RenderersFactory: the player and the download helper take one; nothing
// is rendered.
package androidx.media3.exoplayer

/**
 * Declares no createRenderers method, which Media3's interface requires.
 */
interface RenderersFactory
