package ro.evvarel.pos.net

/** Firmă: id, nume, cod fiscal și oraș. */
data class FirmaInfo(val idFirma: Int, val nume: String, val codFiscal: String = "", val oras: String = "")
