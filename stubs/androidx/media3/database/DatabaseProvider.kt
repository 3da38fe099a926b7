// Stand-in for Media3's androidx.media3.database.DatabaseProvider: hands out the SQLite database
// that the download index keeps its rows in.
package androidx.media3.database

import android.database.sqlite.SQLiteDatabase

interface DatabaseProvider {
    fun getWritableDatabase(): SQLiteDatabase

    fun getReadableDatabase(): SQLiteDatabase
}
