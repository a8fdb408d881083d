package ro.evvarel.pos

import ro.evvarel.pos.core.Qty
import ro.evvarel.pos.data.Bacsis
import ro.evvarel.pos.data.CartLine
import ro.evvarel.pos.data.Category
import ro.evvarel.pos.data.Order
import ro.evvarel.pos.data.Product
import ro.evvarel.pos.data.sala.PlanSala
import ro.evvarel.pos.net.SesiuneOperator
import ro.evvarel.pos.tiparire.LucrareTiparire

/**
 * Immutable screen state; every field has a default, so the empty state has one category, "all",
 * which matches the default selectedCategoryId. lines is the edit buffer for the bon whose id is
 * bonActiv, while other bons stay parked in bonuriInAsteptare under their ids. trimisTejghea
 * records, per lineId, the quantity already sent to tejghea.
 */
data class PosUiState(
    // Catalog
    val catalog: List<Product> = emptyList(),
    val categories: List<Category> = listOf(Category("all", "Toate")),

    val catalogHint: String = "",
    val vanzari: Map<String, Int> = emptyMap(),
    val pendingSales: Int = 0,
    // --- Multi-tab parked bons + active edit buffer ---
    val lines: List<CartLine> = emptyList(),          // editează bonul activ
    val bonActiv: Int = 1,                             // id bon activ
    val bonuriInAsteptare: Map<Int, List<CartLine>> = emptyMap(),

    // Filterizare
    val selectedCategoryId: String = "all",
    val query: String = "",

    val lastScan: String? = null,

    // Operator login (Sedona).
    val operator: String? = null,
    // Full Sedona session.
    val sesiuneSedona: SesiuneOperator? = null,

    // Non-blocking warning notice.
    val avertisment: String? = null,

    val selectedOrderId: String? = null,
    val orders: List<Order> = emptyList(),

    // --- Plan sală ---
    val planSala: PlanSala = PlanSala.implicit(),          // poziția meselor

    // Extra manual discount (% of the bon).
    val manualDiscountPercent: Double = 0.0,

    // --- Bacșiș ---
    val bacsis: Bacsis? = null,

    // --- Comandă deschisă pe masă ---
    val masaDeschisa: String? = null,
    // Linii trimise la tejghea.
    val liniiTejghea: List<CartLine> = emptyList(),

    // --- Tipărire ---
    val tiparireEsuate: List<LucrareTiparire> = emptyList(), // failed print jobs
    val trimisTejghea: Map<Long, Qty> = emptyMap(),          // lineId → qty already dispatched to tejghea
    val mesajTiparire: String? = null,                        // ultima confirmare/eroare de tipărire
)
