/*
 * Stand-in for the device's Android Keystore, which Robolectric lacks: a java.security.Provider
 * named "AndroidKeyStore" with a KeyStore of that type and an AES KeyGenerator. The generator takes
 * the alias from the KeyGenParameterSpec and keeps the new key in memory, where the KeyStore finds
 * it. The host (StartApp, the tests) installs it; the app's code only asks for it by name.
 */
package keystore

import android.security.keystore.KeyGenParameterSpec

import java.io.InputStream
import java.io.OutputStream
import java.security.InvalidAlgorithmParameterException
import java.security.Key
import java.security.KeyStoreException
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Date
import java.util.Enumeration
import java.util.concurrent.ConcurrentHashMap

import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

@Suppress("DEPRECATION")
class AndroidKeyStoreProvider : Provider("AndroidKeyStore", 1.0, "Stand-in for the Android Keystore") {
    init {
        put("KeyStore.AndroidKeyStore", Store::class.java.name)
        put("KeyGenerator.AES", Generator::class.java.name)
    }

    companion object {
        private val keys = ConcurrentHashMap<String, SecretKey>()

        /** Puts a new provider in place of any earlier one, which may come from another class loader. */
        fun install() {
            Security.removeProvider("AndroidKeyStore")
            Security.addProvider(AndroidKeyStoreProvider())
        }
    }

    class Generator : KeyGeneratorSpi() {
        private var alias: String? = null
        private var random = SecureRandom()

        override fun engineInit(random: SecureRandom?) =
            throw InvalidAlgorithmParameterException("A KeyGenParameterSpec is required")

        override fun engineInit(keysize: Int, random: SecureRandom?) = engineInit(random)

        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) {
            alias = (params as? KeyGenParameterSpec)?.keystoreAlias
                ?: throw InvalidAlgorithmParameterException("A KeyGenParameterSpec is required")
            random?.let { this.random = it }
        }

        override fun engineGenerateKey(): SecretKey {
            val alias = alias ?: throw IllegalStateException("Not initialized")
            val bytes = ByteArray(32).also { random.nextBytes(it) }
            return SecretKeySpec(bytes, "AES").also { keys[alias] = it }
        }
    }

    class Store : KeyStoreSpi() {
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
        override fun engineGetKey(alias: String?, password: CharArray?): Key? = keys[alias]
        override fun engineContainsAlias(alias: String?) = keys.containsKey(alias)
        override fun engineIsKeyEntry(alias: String?) = keys.containsKey(alias)
        override fun engineDeleteEntry(alias: String?) { keys.remove(alias) }
        override fun engineAliases(): Enumeration<String> = keys.keys()
        override fun engineSize() = keys.size
        override fun engineIsCertificateEntry(alias: String?) = false
        override fun engineGetCertificateChain(alias: String?): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String?): Certificate? = null
        override fun engineGetCertificateAlias(cert: Certificate?): String? = null
        override fun engineGetCreationDate(alias: String?): Date? = null
        override fun engineSetKeyEntry(alias: String?, key: Key?, password: CharArray?, chain: Array<out Certificate>?) =
            throw KeyStoreException("Keys are made by the KeyGenerator")
        override fun engineSetKeyEntry(alias: String?, key: ByteArray?, chain: Array<out Certificate>?) =
            throw KeyStoreException("Keys are made by the KeyGenerator")
        override fun engineSetCertificateEntry(alias: String?, cert: Certificate?) =
            throw KeyStoreException("Certificates are not kept")
        override fun engineStore(stream: OutputStream?, password: CharArray?) =
            throw KeyStoreException("Keys stay in memory")
    }
}
