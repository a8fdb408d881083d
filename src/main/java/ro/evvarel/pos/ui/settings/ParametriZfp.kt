package ro.evvarel.pos.ui.settings

/**
 * ParametriZfp — parametrii conexiunii spre imprimanta fiscală (soft ZFP).
 *
 * Conexiunea e descrisă de un singur rând "chei=valori", parsat prin [din]
 * și construit prin [sir].
 */
data class ParametriZfp(
    val prinRetea: Boolean = false,
    val com: Int = 3,
    val baud: Int = BAUD_IMPLICIT,
    val ip: String = "",
    val port: Int = 0,
    val parola: String = "",
) {
    /** Rândul „chei=valori" corespunzător căii alese (COM sau TCP). */
    fun sir(): String =
        if (prinRetea) buildString {
            // A blank ip or password and a port of 0 or less are left out; din then restores them
            // as empty and 0.
            append("tcp=1")
            if (ip.isNotBlank()) append(",ip=$ip")
            if (port > 0) append(",port=$port")
            if (parola.isNotBlank()) append(",password=$parola")
        } else {
            "tcp=0,com=COM$com,baud=$baud"
        }

    companion object {
        const val BAUD_IMPLICIT = 115200

        /** Intervalul numerelor de port COM. */
        val PORTURI_COM = 0..20

        val BAUD_UZUALE = listOf(9600, 19200, 38400, 57600, 115200, 230400)

        /** Parsează un rând „chei=valori" salvat anterior; câmpurile lipsă = implicite. */
        fun din(text: String): ParametriZfp {
            // Entries without '=' are dropped; keys are trimmed and lowercased, values only
            // trimmed. A repeated key keeps its last value.
            // sir() always writes the password last, so everything after its key belongs to it.
            val pozParola = text.indexOf(",password=")
            val restul = if (pozParola >= 0) text.substring(0, pozParola) else text
            val chei = restul.split(',')
                .mapNotNull { par ->
                    val kv = par.split('=', limit = 2)
                    // limit = 2 keeps any later '=' inside the value, e.g. a password containing
                    // one.
                    if (kv.size == 2) kv[0].trim().lowercase() to kv[1].trim() else null
                }
                .toMap()
            val implicit = ParametriZfp()
            return ParametriZfp(
                prinRetea = chei["tcp"] == "1",
                // toleră sufixe/prefixe de tip „COM3": doar valoarea numerică contează
                com = chei["com"]?.filter { it.isDigit() }?.toIntOrNull() ?: implicit.com,
                baud = chei["baud"]?.toIntOrNull() ?: BAUD_IMPLICIT,
                ip = chei["ip"].orEmpty(),
                port = chei["port"]?.toIntOrNull() ?: 0,
                parola = if (pozParola >= 0) {
                    text.substring(pozParola + ",password=".length).trim()
                } else {
                    chei["password"].orEmpty()
                },
            )
        }
    }
}
