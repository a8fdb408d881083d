package ro.evvarel.pos.license

import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.util.Base64
import java.security.KeyPairGenerator
import java.security.KeyStore
import java.security.MessageDigest
import java.security.PrivateKey
import java.security.PublicKey
import java.security.Signature
import java.security.spec.ECGenParameterSpec

/**
 * Cheia ECDSA P-256 a dispozitivului, generată în Android Keystore.
 *
 * Cheia privată rămâne în Keystore (StrongBox când e disponibil) — semnăm direct acolo.
 */
object DeviceKey {

    private const val KEYSTORE = "AndroidKeyStore"

    /** Aliasul sub care e ținută cheia licenței. */
    private const val ALIAS = "1clickpos_licenta"

    private val keyStore: KeyStore by lazy {
        // AndroidKeyStore must be loaded, with a null parameter, before any lookup.
        KeyStore.getInstance(KEYSTORE).apply { load(null) }
    }

    /** Public key-ul (X.509), Base64 — trimis la server la activare. */
    fun publicKeyBase64(): String {
        val pub = asiguraCheia()
        return Base64.encodeToString(pub.encoded, Base64.NO_WRAP)
    }

    /** Amprenta SHA-256 (hex) a public key-ului. */
    fun fingerprint(): String {
        val det = MessageDigest.getInstance("SHA-256").digest(asiguraCheia().encoded)
        // A 32-byte digest becomes 64 lowercase hex characters.
        return det.joinToString("") { "%02x".format(it) }
    }

    /** Semnează `mesaj` cu cheia Keystore (SHA256withECDSA), Base64. Proba de posesie către server. */
    fun sign(mesaj: String): String {
        // The key must already exist: a missing alias makes the cast fail. LicenseClient calls
        // fingerprint() before sign(), and that call creates the key.
        val cheie = keyStore.getKey(ALIAS, null) as PrivateKey
        val semn = Signature.getInstance("SHA256withECDSA").apply {
            initSign(cheie)
            update(mesaj.toByteArray(Charsets.UTF_8))
        }
        return Base64.encodeToString(semn.sign(), Base64.NO_WRAP)
    }

    /**
     * Returnează cheia existentă sau generează una nouă.
     */
    private fun asiguraCheia(): PublicKey {
        // The Keystore stores a certificate with each generated pair, so the public key is read
        // from it. A null here means the alias has no key yet, and the first call generates one.
        keyStore.getCertificate(ALIAS)?.publicKey?.let { return it }
        return genereaza()
    }

    private fun specBuilder(): KeyGenParameterSpec.Builder =
        KeyGenParameterSpec.Builder(
            ALIAS,
            KeyProperties.PURPOSE_SIGN,
        )
            .setDigests(KeyProperties.DIGEST_SHA256)
            .setAlgorithmParameterSpec(ECGenParameterSpec("secp256r1"))
            .setUserAuthenticationRequired(false)

    /**
     * `setIsStrongBoxBacked` există de la Android 9 (API 28); dacă generarea cu StrongBox
     * eșuează, cădem pe generarea obișnuită.
     */
    private fun genereaza(): PublicKey {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            try {
                val kpg = KeyPairGenerator.getInstance(
                    KeyProperties.KEY_ALGORITHM_EC, KEYSTORE,
                )
                // Devices without StrongBox fail here, and the catch below falls back to ordinary
                // Keystore generation.
                kpg.initialize(specBuilder().setIsStrongBoxBacked(true).build())
                return kpg.generateKeyPair().public
            } catch (e: Exception) {
                // StrongBox indisponibil — generăm fără StrongBox.
            }
        }
        val kpg = KeyPairGenerator.getInstance(KeyProperties.KEY_ALGORITHM_EC, KEYSTORE)
        kpg.initialize(specBuilder().build())
        return kpg.generateKeyPair().public
    }
}
