/*
 * Bytes returned by wrap, given back with the key's algorithm, unwrap into that key.
 */
package keystore

import java.security.Key

/** Wraps a key for storage and unwraps it again. */
interface KeyWrapper {
    fun wrap(key: Key): ByteArray

    /** Unwraps [wrappedKey] into a secret key of [algorithm]. */
    fun unwrap(wrappedKey: ByteArray, algorithm: String): Key
}
