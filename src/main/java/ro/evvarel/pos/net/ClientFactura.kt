package ro.evvarel.pos.net

/** A customer's legal identity, used to issue an invoice (factură). */
data class ClientFactura(
    val nume: String = "",
    val codFiscal: String = "",
    val nrReg: String = "",
    val sediu: String = "",
    val judet: String = "",
    val oras: String = "",
    val cont: String = "",
    val banca: String = "",
) {
    /** A factură needs at least a name and a fiscal identifier. */
    val valid: Boolean get() = nume.isNotBlank() && codFiscal.isNotBlank()
}
