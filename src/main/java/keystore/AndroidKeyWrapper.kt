/*
 * Wraps secret keys with RSA-OAEP, using a key pair in Android's key store. wrap uses the public
 * key from the pair's certificate, and unwrap uses the private key found by alias. Each call goes
 * through keyStore(), which creates the pair the first time, so no setup call is needed. Both
 * sides use the same transformation and OAEP parameters, so bytes from wrap unwrap again in the
 * same app.
 */
package keystore

import android.content.Context
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.security.Key
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.spec.MGF1ParameterSpec
import javax.crypto.Cipher
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource

/**
 * Wraps keys with an RSA key pair kept in Android's key store under an alias from the package
 * name; the pair is made on first use.
 */
class AndroidKeyWrapper(context: Context) : KeyWrapper {
    /**
     * For example, package "a.b" gives alias "a.b.keywrapper", so each app has its own pair.
     */
    private val alias = "${context.packageName}.keywrapper"

    override fun wrap(key: Key): ByteArray {
        // A new Cipher on each call, so no cipher state is shared between callers.
        val cipher = Cipher.getInstance(TRANSFORMATION)
        cipher.init(Cipher.WRAP_MODE, keyStore().getCertificate(alias).publicKey, OAEP)
        return cipher.wrap(key)
    }

    override fun unwrap(wrappedKey: ByteArray, algorithm: String): Key {
        val cipher = Cipher.getInstance(TRANSFORMATION)
        // Key store keys take no password, hence null.
        cipher.init(Cipher.UNWRAP_MODE, keyStore().getKey(alias, null), OAEP)
        // The result is a secret key of the given algorithm, for example "AES".
        return cipher.unwrap(wrappedKey, algorithm, Cipher.SECRET_KEY)
    }

    private fun keyStore(): KeyStore {
        val store = KeyStore.getInstance(KEY_STORE)
        // The key store must be loaded before use; null means no input stream or password.
        store.load(null)
        if (!store.containsAlias(alias)) {
            val generator = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_RSA, KEY_STORE)
            // The purposes, digest and padding must agree with TRANSFORMATION and OAEP, or
            // cipher.init rejects the key.
            generator.initialize(
                KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT)
                    .setDigests(KeyProperties.DIGEST_SHA256)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                    .build()
            )
            // The returned pair is not kept; generation stores it under the alias, where wrap and
            // unwrap look it up.
            generator.generateKeyPair()
        }
        return store
    }

    private companion object {
        const val KEY_STORE = "AndroidKeyStore"
        const val TRANSFORMATION = "RSA/ECB/OAEPWithSHA-256AndMGF1Padding"

        /** The same parameters on both sides: SHA-256 digest, MGF1 with SHA-1 as the key store takes it. */
        val OAEP = OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA1, PSource.PSpecified.DEFAULT)
    }
}
