// Stands in for androidx.core: androidx.core.content.ContentProviderCompat.
package androidx.core.content

import android.content.ContentProvider
import android.content.Context

object ContentProviderCompat {
    /** The provider's context; throws IllegalStateException when it has none yet. */
    @JvmStatic
    fun requireContext(provider: ContentProvider): Context =
        provider.context ?: throw IllegalStateException("Cannot find context from the provider.")
}
