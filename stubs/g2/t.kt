// Stand-in for Media3's DefaultRenderersFactory (g2.t here): t(context).j() gives the factory.
// The player renders nothing, so it only carries the context.
package g2

import android.content.Context
import androidx.media3.exoplayer.RenderersFactory

class t(val context: Context) : RenderersFactory {
    fun j(): t = this
}
