/*
 * Holds one category's fields; pozitie defaults to 1000, favorita to false.
 */
package ro.evvarel.pos.data

data class Category(
    val id: String,
    val name: String,
    val parentId: String = "",
    val culoare: String? = null,
    val pozitie: Int = 1000,
    val favorita: Boolean = false,
)
