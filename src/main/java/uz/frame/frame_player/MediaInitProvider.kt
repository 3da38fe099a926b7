/*
 * A content provider whose only job is startup work: its onCreate passes the provider's context to
 * ActivityProvider, and every data operation throws UnsupportedOperationException, so nothing can
 * be read or written through it.
 */
package uz.frame.frame_player

import activity.ActivityProvider
import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import androidx.core.content.ContentProviderCompat

class MediaInitProvider : ContentProvider() {

    override fun onCreate(): Boolean {
        // requireContext throws IllegalStateException if no context is attached yet, so
        // ActivityProvider is never handed a null context.
        ActivityProvider.getInstance().provide(ContentProviderCompat.requireContext(this))
        // Returning true reports that the provider loaded successfully.
        return true
    }

    override fun insert(uri: Uri, values: ContentValues?): Uri? =
        unsupported()

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int =
        unsupported()

    override fun update(
        uri: Uri,
        values: ContentValues?,
        selection: String?,
        selectionArgs: Array<out String>?
    ): Int = unsupported()

    override fun query(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? = unsupported()

    override fun getType(uri: Uri): String? =
        unsupported()

    /**
     * Returning Nothing lets each override use this as its expression body whatever its declared
     * return type; the message is null unless one is passed.
     */
    private fun unsupported(message: String? = null): Nothing =
        throw UnsupportedOperationException(message)
}
