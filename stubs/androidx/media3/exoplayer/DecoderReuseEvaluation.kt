// Stand-in for Media3's DecoderReuseEvaluation: the player decodes nothing, so it always passes
// null where one would go.
package androidx.media3.exoplayer

/**
 * Carries no fields, unlike Media3's.
 */
class DecoderReuseEvaluation
