/*
 * Round-trips a 32-byte AES key, bytes 0 to 31, through the wrapper that
 * KeyWrapperType.TargetMinSDK23 builds, with the in-memory AndroidKeyStore provider installed
 * before the wrapper is created.
 */
package keystore

import androidkeystore.AndroidKeyStoreProvider
import org.junit.Assert.assertArrayEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import java.security.Security
import javax.crypto.spec.SecretKeySpec

@RunWith(RobolectricTestRunner::class)
class KeyWrapperTest {
    @Test
    fun wrappedSecretKeyUnwrapsToTheSameBytes() {
        Security.addProvider(AndroidKeyStoreProvider())
        val wrapper = KeyWrapperType.TargetMinSDK23.createWrapper(RuntimeEnvironment.getApplication())
        val bytes = ByteArray(32) { it.toByte() }
        val wrapped = wrapper.wrap(SecretKeySpec(bytes, "AES"))
        assertArrayEquals(bytes, wrapper.unwrap(wrapped, "AES").encoded)
    }
}
