@file:JvmName("OperatorPosKt")

package ro.evvarel.pos.config

const val OPERATOR_MASTER = "MASTER"

/**
 * Format: un operator pe linie, câmpurile separate de TAB. Tabul n-are ce căuta într-un nume.
 */
fun encodeOperatori(lista: List<OperatorPos>): String =
    lista.joinToString("\n") { "${it.nume.replace('\t', ' ')}\t${it.parolaHash}" }

fun decodeOperatori(text: String): List<OperatorPos> =
    text.lineSequence().mapNotNull { linie ->
        if (linie.isBlank()) return@mapNotNull null
        // A line with only a name has a single field and gets an empty hash, meaning no password.
        // Fields after the second are ignored.
        val bucati = linie.split('\t')
        val nume = bucati.getOrNull(0)?.trim().orEmpty()
        // Lines with a blank name are dropped.
        if (nume.isEmpty()) null else OperatorPos(nume = nume, parolaHash = bucati.getOrNull(1) ?: "")
    }.toList()
