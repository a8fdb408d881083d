/*
 * Keys live only in a map in this process's memory, so nothing survives a restart, unlike the
 * platform AndroidKeyStore; engineStore and engineLoad do nothing, and private keys are ordinary
 * JDK keys.
 */
package ro.evvarel.pos.stubs

// Stand-in (not part of the app): an "AndroidKeyStore" security provider for runs under
// Robolectric, which has none. Installed by the test run (Security.addProvider), never by the
// app. Keys live in memory; EC key pairs come from the JDK's own EC generator.

import android.security.keystore.KeyGenParameterSpec
import java.io.InputStream
import java.io.OutputStream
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
import java.security.spec.ECGenParameterSpec
import java.util.Collections
import java.util.Date

class StandInKeyStoreProvider : Provider("AndroidKeyStore", "1.0", "Stand-in AndroidKeyStore (tests only)") {
    init {
        putService(object : Service(this, "KeyStore", "AndroidKeyStore", Magazie::class.java.name, null, null) {
            override fun newInstance(p: Any?): Any = Magazie()
        })
        putService(object : Service(this, "KeyPairGenerator", "EC", Generator::class.java.name, null, null) {
            override fun newInstance(p: Any?): Any = Generator()
        })
    }

    /** Holds a public key as a key store "certificate" does. */
    class Cert(private val cheie: PublicKey) : Certificate("X.509") {
        override fun getEncoded(): ByteArray = cheie.encoded
        /**
         * Accepts any key without checking a signature, whereas an X.509 certificate's verify
         * throws when the signature does not match.
         */
        override fun verify(key: PublicKey) {}
        override fun verify(key: PublicKey, sigProvider: String) {}
        override fun toString() = "Cert($cheie)"
        override fun getPublicKey(): PublicKey = cheie
    }

    class Magazie : KeyStoreSpi() {
        override fun engineGetKey(alias: String, password: CharArray?): Key? = chei[alias]?.private
        override fun engineGetCertificateChain(alias: String) = engineGetCertificate(alias)?.let { arrayOf(it) }
        override fun engineGetCertificate(alias: String): Certificate? = chei[alias]?.let { Cert(it.public) }
        /**
         * Gives the current time on each call rather than the time the key was made.
         */
        override fun engineGetCreationDate(alias: String) = Date()
        override fun engineSetKeyEntry(alias: String, key: Key, password: CharArray?, chain: Array<out Certificate>?) =
            throw UnsupportedOperationException()
        override fun engineSetKeyEntry(alias: String, key: ByteArray, chain: Array<out Certificate>?) = throw UnsupportedOperationException()
        override fun engineSetCertificateEntry(alias: String, cert: Certificate) = throw UnsupportedOperationException()
        override fun engineDeleteEntry(alias: String) { chei.remove(alias) }
        override fun engineAliases() = Collections.enumeration(chei.keys.toList())
        override fun engineContainsAlias(alias: String) = alias in chei
        override fun engineSize() = chei.size
        override fun engineIsKeyEntry(alias: String) = alias in chei
        override fun engineIsCertificateEntry(alias: String) = false
        override fun engineGetCertificateAlias(cert: Certificate) = chei.entries.firstOrNull { it.value.public == cert.publicKey }?.key
        override fun engineStore(stream: OutputStream?, password: CharArray?) {}
        override fun engineLoad(stream: InputStream?, password: CharArray?) {}
    }

    class Generator : KeyPairGeneratorSpi() {
        private var alias: String? = null
        private var curba = "secp256r1"
        override fun initialize(keysize: Int, random: SecureRandom?) {}
        override fun initialize(params: AlgorithmParameterSpec, random: SecureRandom?) {
            // Only the alias and the curve are taken from the spec; purposes and
            // user-authentication settings, which the platform enforces, are ignored.
            val spec = params as KeyGenParameterSpec
            alias = spec.keystoreAlias
            (spec.algorithmParameterSpec as? ECGenParameterSpec)?.let { curba = it.name }
        }
        override fun generateKeyPair(): KeyPair {
            val sun = Security.getProviders().first { it.name != "AndroidKeyStore" && it.getService("KeyPairGenerator", "EC") != null }
            val kp = KeyPairGenerator.getInstance("EC", sun).apply { initialize(ECGenParameterSpec(curba)) }.generateKeyPair()
            alias?.let { chei[it] = kp }
            return kp
        }
    }

    companion object {
        val chei: MutableMap<String, KeyPair> = Collections.synchronizedMap(LinkedHashMap())

        /** Installs the provider once (the test run calls this, the app never does). */
        fun instaleaza() {
            if (Security.getProvider("AndroidKeyStore") == null) Security.addProvider(StandInKeyStoreProvider())
        }
    }
}
