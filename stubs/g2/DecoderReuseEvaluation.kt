// Stand-in for Media3's androidx.media3.exoplayer.DecoderReuseEvaluation (g2 here): the player
// decodes nothing, so it always passes null where one would go.
package g2

class DecoderReuseEvaluation
