package ro.evvarel.pos.xlsx

/** O foaie din workbook — antetul separat de rândurile de celule. */
data class Sheet(
    val name: String,
    val header: List<String>,
    val rows: List<List<Cell>>,
)
