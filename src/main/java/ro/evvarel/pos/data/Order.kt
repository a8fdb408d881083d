package ro.evvarel.pos.data

import ro.evvarel.pos.core.Money
import ro.evvarel.pos.core.Qty
import ro.evvarel.pos.core.sum

/**
 * O notă de comandă din sală/livrare.
 *
 * [lines] sunt liniile curente ale comenzii; [trimis] reține cantitatea deja
 * transmisă bucătăriei per linie, ca să se trimită doar diferența.
 * [deschisLa] (epoch ms) dă timpul real de stat de la deschiderea comenzii;
 * 0 = comandă seed, folosește contorul fix [openedMinutesAgo].
 */
data class Order(
    val id: String,
    val label: String,
    val seats: Int,
    val channel: OrderChannel,
    val state: OrderState,
    val openedMinutesAgo: Int,
    val staff: String,
    val lines: List<CartLine> = emptyList(),
    val trimis: Map<Long, Qty> = emptyMap(),
    val deschisLa: Long = 0L,
) {
    val isFree get() = state == OrderState.FREE
    /**
     * Recomputed from the current lines on every read, so it always matches them.
     */
    val subtotal: Money get() = lines.map { it.total }.sum()

    /**
     * Nr. de bilete de trimis pentru o selecție de linii: restul întreg
     * dă câte un bilet per bucată, un rest fracționar dă un singur bilet.
     */
    fun deTrimis(linii: List<CartLine> = lines): Int = linii.sumOf { l ->
        val rest = l.qty - (trimis[l.id] ?: Qty.ZERO)
        // Example: 3 ordered with 1 already sent leaves a rest of 2000 milli, so 2 tickets. A rest
        // of 0.5 gives 1 ticket. Lines never sent count in full.
        when {
            rest.eZero -> 0
            // cantitatea e stocată în miimi de bucată
            rest.eIntreaga -> (rest.miimi / 1000L).toInt()
            else -> 1
        }
    }

    /** Minute de stat — live din [deschisLa], fallback pe seed. */
    fun minute(acum: Long = System.currentTimeMillis()): Int =
        if (deschisLa > 0) (((acum - deschisLa) / 60_000L)).toInt().coerceAtLeast(0) else openedMinutesAgo
}
