package ro.evvarel.pos.ui.catalog

/** O opțiune din dropdown-ul cu căutare. */
data class SelectOption(
    val id: String,
    val label: String,
    val hint: String? = null,
    /** Adâncime de afișare; 0 = rând normal. */
    val depth: Int = 0,
)
