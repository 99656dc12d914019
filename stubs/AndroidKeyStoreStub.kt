// Stand-in for the device's Android keystore, which Robolectric lacks: an in-memory JCA provider
// named "AndroidKeyStore" (a KeyStore and an AES KeyGenerator) so that MasterKey and
// EncryptedSharedPreferences work, with the prefs file still encrypted. Installed by the tests and
// the start; Session itself stays as it is.
package stubs

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
import java.security.Key
import java.security.KeyStoreSpi
import java.security.Provider
import java.security.SecureRandom
import java.security.Security
import java.security.cert.Certificate
import java.security.spec.AlgorithmParameterSpec
import java.util.Collections
import java.util.Date
import javax.crypto.KeyGeneratorSpi
import javax.crypto.SecretKey
import javax.crypto.spec.SecretKeySpec

object AndroidKeyStoreStub {
    private val keys = Collections.synchronizedMap(mutableMapOf<String, Key>())

    /** Adds the provider once, last, so plain Cipher lookups stay with the JDK. */
    @Synchronized
    fun install() {
        // A provider from another Robolectric sandbox would hand its keys to classes of that one.
        Security.getProvider("AndroidKeyStore")?.let {
            if (it.javaClass.classLoader == javaClass.classLoader) return
            Security.removeProvider("AndroidKeyStore")
        }
        Security.addProvider(object : Provider("AndroidKeyStore", "1.0", "in-memory keystore stand-in") {
            init {
                putService(Servico(this, "KeyStore") { Loja() })
                putService(Servico(this, "KeyGenerator", "AES") { Gerador() })
            }
        })
    }

    private class Servico(p: Provider, tipo: String, alg: String = "AndroidKeyStore", val criar: () -> Any) :
        Provider.Service(p, tipo, alg, Loja::class.java.name, null, null) {
        override fun newInstance(param: Any?): Any = criar()
    }

    private class Loja : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = keys[alias]
        override fun engineGetCertificateChain(alias: String): Array<Certificate>? = null
        override fun engineGetCertificate(alias: String): Certificate? = null
        override fun engineGetCreationDate(alias: String): Date = Date()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) { keys[alias] = key }
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) { keys[alias] = SecretKeySpec(key, "AES") }
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { keys.remove(alias) }
        override fun engineAliases(): java.util.Enumeration<String> = Collections.enumeration(keys.keys.toList())
        override fun engineContainsAlias(alias: String) = keys.containsKey(alias)
        override fun engineSize() = keys.size
        override fun engineIsKeyEntry(alias: String) = keys.containsKey(alias)
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate): String? = null
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    /** Generates a random AES key of the spec's size and keeps it under the spec's alias. */
    private class Gerador : KeyGeneratorSpi() {
        private var spec: KeyGenParameterSpec? = null
        private val random = SecureRandom()
        override fun engineInit(random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun engineInit(params: AlgorithmParameterSpec?, random: SecureRandom?) { spec = params as KeyGenParameterSpec }
        override fun engineInit(keysize: Int, random: SecureRandom?) = throw UnsupportedOperationException("needs a KeyGenParameterSpec")
        override fun engineGenerateKey(): SecretKey {
            val s = spec ?: throw IllegalStateException("not initialised")
            val bytes = ByteArray((if (s.keySize > 0) s.keySize else 256) / 8).also(random::nextBytes)
            return SecretKeySpec(bytes, "AES").also { keys[s.keystoreAlias] = it }
        }
    }
}
