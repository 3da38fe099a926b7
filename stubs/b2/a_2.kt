// Stand-in for Media3's DatabaseIOException (an outside class known only by its minified name
// b2.a_2): a database error passed on as an IOException.
package b2

import java.io.IOException

class a_2(cause: Throwable) : IOException(cause)
