// Stand-in for Media3's StandaloneDatabaseProvider (an outside class known only by its minified
// name b2.c_2): one SQLite database file for the app, whose users create their own tables.
package b2

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteOpenHelper
import androidx.media3.database.DatabaseProvider

class c_2(context: Context) : SQLiteOpenHelper(context.applicationContext, "exoplayer_internal.db", null, 1), DatabaseProvider {
    override fun onCreate(db: SQLiteDatabase) = Unit

    override fun onUpgrade(db: SQLiteDatabase, oldVersion: Int, newVersion: Int) = Unit
}
