package unnamed

import android.util.Log

/**
 * Compares two objects with deep equality for collections.
 */
fun Any?.deepEquals(other: Any?): Boolean = deepEqualsImpl(this, other)

/**
 * Builds error details as a list of class name, message and cause with stack trace.
 */
fun Throwable.errorDetails(): List<String> = buildErrorDetails(this)

/**
 * Arrays, lists and maps are compared element by element, recursing into nested values. An array
 * never equals a list with the same items. Other primitive arrays, such as FloatArray, fall
 * through to ==.
 */
private fun deepEqualsImpl(a: Any?, b: Any?): Boolean {
    return when {
        // Handle arrays
        a is ByteArray && b is ByteArray -> a contentEquals b
        a is IntArray && b is IntArray -> a contentEquals b
        a is LongArray && b is LongArray -> a contentEquals b
        a is DoubleArray && b is DoubleArray -> a contentEquals b
        a is Array<*> && b is Array<*> -> {
            a.size == b.size && a.indices.all { deepEqualsImpl(a[it], b[it]) }
        }
        // Handle collections
        a is List<*> && b is List<*> -> {
            a.size == b.size && a.indices.all { deepEqualsImpl(a[it], b[it]) }
        }
        // Handle maps
        a is Map<*, *> && b is Map<*, *> -> {
            // With equal sizes, every key of a being present in b means the key sets match.
            // containsKey separates a missing key from a null value.
            a.size == b.size && a.all { (k, v) ->
                b.containsKey(k) && deepEqualsImpl(v, b[k])
            }
        }
        // Default equality
        else -> a == b
    }
}

/**
 * Always returns three entries. A missing cause is printed as "null".
 */
private fun buildErrorDetails(e: Throwable): List<String> {
    val stacktrace = Log.getStackTraceString(e)
    val causeMsg = e.cause?.toString() ?: "null"
    return listOf(
        e::class.java.simpleName,
        e.toString(),
        "Cause: $causeMsg, Stacktrace: $stacktrace",
    )
}
