// Stands in for Flutter's embedding: io.flutter.plugin.common.MethodCall.
package io.flutter.plugin.common

/**
 * Flutter's argument and hasArgument throw for arguments that are not a map, where this stub gives
 * null or false.
 */
class MethodCall(@JvmField val method: String, @JvmField val arguments: Any?) {
    /** The value under [key] when the arguments are a Map, else null. */
    @Suppress("UNCHECKED_CAST")
    fun <T> argument(key: String): T? = (arguments as? Map<*, *>)?.get(key) as T?

    fun hasArgument(key: String): Boolean = (arguments as? Map<*, *>)?.containsKey(key) == true

    override fun toString() = "MethodCall($method, $arguments)"
}
