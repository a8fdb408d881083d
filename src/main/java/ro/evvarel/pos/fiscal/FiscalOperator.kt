package ro.evvarel.pos.fiscal

/** Un operator programat în aparat. */
data class FiscalOperator(
    val number: Int,
    val name: String,
    val password: String
)
