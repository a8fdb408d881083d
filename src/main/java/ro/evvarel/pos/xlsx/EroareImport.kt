package ro.evvarel.pos.xlsx

/** O eroare de import: rândul la care a apărut și mesajul ei. */
data class EroareImport(val rand: Int, val mesaj: String)
