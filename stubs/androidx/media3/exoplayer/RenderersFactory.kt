// Stand-in for Media3's androidx.media3.exoplayer.RenderersFactory (also g2.e3_2): the player and
// the download helper take one; nothing is rendered.
package androidx.media3.exoplayer

interface RenderersFactory
