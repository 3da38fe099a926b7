// Stand-in for Media3's DefaultRenderersFactory: DefaultRenderersFactory(context).j() gives the
// factory (j named as the project calls it). The player renders nothing, so it only carries the
// context.
package androidx.media3.exoplayer

import android.content.Context

class DefaultRenderersFactory(val context: Context) : RenderersFactory {
    fun j(): DefaultRenderersFactory = this
}
