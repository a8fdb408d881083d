package ro.evvarel.pos.config

import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Hash-urile cu care se păstrează parolele de acces.
 * Format salvat: "sare$hash" (hex). Sare = 12 octeți aleatori → două conturi cu aceeași
 * parolă dau hash-uri diferite, iar tabelele precalculate nu se aplică.
 */
object Parole {

    private const val SEPARATOR = "\$"

    /** Cripteză o parolă nouă cu sare proaspătă. */
    fun cripteaza(parola: String): String {
        val sareBytes = ByteArray(12).also { SecureRandom().nextBytes(it) }
        val sare = sareBytes.hex()
        return sare + SEPARATOR + hash(parola, sare)
    }

    /**
     * Verifică o încercare față de hash-ul salvat. `salvat` gol sau parolă goală → false.
     */
    fun verifica(parola: String, salvat: String): Boolean {
        // An empty password is rejected even before hashing.
        if (salvat.isBlank() || parola.isEmpty()) return false
        // Hex salt and hash never contain '$', so a well-formed value splits into exactly two
        // parts.
        val parti = salvat.split(SEPARATOR)
        if (parti.size != 2) return false
        return egalitateConstanta(hash(parola, parti[0]), parti[1])
    }

    private fun hash(parola: String, sare: String): String {
        val md = MessageDigest.getInstance("SHA-256")
        // The salt goes before the password, encoded as UTF-8. cripteaza and verifica must keep
        // this same order.
        return md.digest((sare + parola).toByteArray(Charsets.UTF_8)).hex()
    }

    /** Comparare în timp constant: nu dezvăluie unde se oprește potrivirea. */
    private fun egalitateConstanta(a: String, b: String): Boolean {
        if (a.length != b.length) return false
        var dif = 0
        // Differences are OR-ed together with no early exit, so the loop always runs the full
        // length.
        for (i in a.indices) dif = dif or (a[i].code xor b[i].code)
        return dif == 0
    }

    /**
     * "%02x" formats a negative Byte as unsigned. 12 salt bytes give 24 hex chars, and SHA-256
     * gives 64.
     */
    private fun ByteArray.hex(): String = joinToString("") { "%02x".format(it) }
}
