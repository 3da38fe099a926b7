// Stand-in for Media3's androidx.media3.database.StandaloneDatabaseProvider: one SQLite database
// file for the app, whose users create their own tables.
package androidx.media3.database

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper

class StandaloneDatabaseProvider(context: Context) : SQLiteOpenHelper(context.applicationContext, "exoplayer_internal.db", null, 1), DatabaseProvider {
    override fun onCreate(db: SQLiteDatabase) = Unit

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
}
