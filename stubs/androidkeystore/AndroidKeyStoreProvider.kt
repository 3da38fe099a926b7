// Stands in for the device's "AndroidKeyStore" security provider, which Robolectric lacks. A
// software key store in memory: its KeyPairGenerator makes an RSA pair under the
// KeyGenParameterSpec's alias. Installed only by tests and the start example
// (Security.addProvider), never by main code.
package androidkeystore

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.KeyPairGeneratorSpi
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.PublicKey
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import java.util.concurrent.ConcurrentHashMap

@Suppress("DEPRECATION")
class AndroidKeyStoreProvider : Provider("AndroidKeyStore", 1.0, "AndroidKeyStore stand-in") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyPairGenerator.RSA", Generator::class.java.name)
    }

    private class Entry(val pair: KeyPair, val created: Date = Date())

    /** Carries the public key of an entry, as the device store's self-signed certificate does. */
    private class KeyCertificate(private val key: PublicKey) : Certificate("X.509") {
        override fun getPublicKey() = key
        override fun getEncoded(): ByteArray = key.encoded
        override fun verify(key: PublicKey) = throw UnsupportedOperationException()
        override fun verify(key: PublicKey, sigProvider: String) = throw UnsupportedOperationException()
        override fun toString() = "KeyCertificate(${key.algorithm})"
    }

    class Store : KeyStoreSpi() {
        /**
         * The stream is ignored; the device store rejects a non-null one.
         */
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineStore(stream: OutputStream?, password: CharArray?) = throw UnsupportedOperationException()
        override fun engineGetKey(alias: String, password: CharArray?): Key? = entries[alias]?.pair?.private
        override fun engineGetCertificate(alias: String): Certificate? =
            entries[alias]?.let { KeyCertificate(it.pair.public) }
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? =
            engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCreationDate(alias: String): Date? = entries[alias]?.created
        /**
         * Importing keys throws here, while the device store accepts a private key with its
         * certificate chain.
         */
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { entries.remove(alias) }
        override fun engineAliases() = Collections.enumeration(entries.keys)
        override fun engineContainsAlias(alias: String) = entries.containsKey(alias)
        override fun engineSize() = entries.size
        override fun engineIsKeyEntry(alias: String) = entries.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? =
            entries.entries.firstOrNull { it.value.pair.public == cert.publicKey }?.key
    }

    class Generator : KeyPairGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null

        override fun initialize(keysize: Int, random: SecureRandom?) =
            throw InvalidAlgorithmParameterException("A KeyGenParameterSpec is required")

        override fun initialize(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            spec = params as? KeyGenParameterSpec
                ?: throw InvalidAlgorithmParameterException("A KeyGenParameterSpec is required")
        }

        /**
         * Makes a software pair with an encodable private key, ignoring the spec's purposes; on a
         * device the private key stays in the key store and encodes to nothing.
         */
        override fun generateKeyPair(): KeyPair {
            val spec = checkNotNull(spec) { "Not initialized" }
            // The software RSA generator of another provider makes the pair.
            val provider = Security.getProviders("KeyPairGenerator.RSA").first { it !is AndroidKeyStoreProvider }
            val generator = KeyPairGenerator.getInstance("RSA", provider)
            generator.initialize(if (spec.keySize > 0) spec.keySize else 2048)
            return generator.generateKeyPair().also { entries[spec.keystoreAlias] = Entry(it) }
        }
    }

    private companion object {
        val entries = ConcurrentHashMap<String, Entry>()
    }
}
