// Stand-in for Media3's androidx.media3.database.DatabaseIOException: a database error passed on
// as an IOException.
package androidx.media3.database

import java.io.IOException

class DatabaseIOException(cause: Throwable) : IOException(cause)
