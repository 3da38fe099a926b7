// Stand-in for the key provider that the app's configuration may hand to the HTTP client (an outside
// class known only by its minified name zd.b_2). Nothing calls members on it.
package zd

interface b_2
