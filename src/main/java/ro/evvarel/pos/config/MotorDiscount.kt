package ro.evvarel.pos.config

import java.util.Calendar
import ro.evvarel.pos.core.Money
import ro.evvarel.pos.core.Qty
import ro.evvarel.pos.core.times
import ro.evvarel.pos.data.CartLine

/**
 * Magia discounturilor automate: dat fiind bonul și regulile setate, stabilește ce discount
 * primește fiecare linie. Funcție PURĂ — aceleași reguli + același bon ⇒ același rezultat.
 *
 * Discountul unei linii nu depășește niciodată brutul ei.
 */
object MotorDiscount {

    /** Regulile care sunt valide acum. */
    fun active(reguli: List<RegulaDiscount>, momentMs: Long): List<RegulaDiscount> {
        // Calendar.getInstance uses the device's default time zone, so the weekday and minute are
        // local time.
        val cal = Calendar.getInstance().apply { timeInMillis = momentMs }
        // Calendar.DAY_OF_WEEK counts Sunday=1 to Saturday=7. This formula shifts it to Monday=1:
        // Sunday (1+5)%7+1 = 7, Monday (2+5)%7+1 = 1.
        val zi = ((cal.get(Calendar.DAY_OF_WEEK)) + 5) % 7 + 1   // 1=Luni … 7=Duminică
        val minut = cal.get(Calendar.HOUR_OF_DAY) * 60 + cal.get(Calendar.MINUTE)
        return reguli.filter { r ->
            r.activa &&
                (r.zile.isEmpty() || zi in r.zile) &&
                (r.toataZiua || inInterval(minut, r.oraStart, r.oraStop))
        }
    }

    /**
     * Recalculează `discount` pentru fiecare linie. `subarbore` dă categoria + descendenții
     * ei (regula pe o categorie din vârf allow-listează tot ce-i sub).
     *
     * @param momentMs momentul (epoch) la care se evaluează regulile; implicit timpul curent.
     */
    fun aplica(
        linii: List<CartLine>,
        reguli: List<RegulaDiscount>,
        momentMs: Long = System.currentTimeMillis(),
        subarbore: (String) -> Set<String> = { setOf(it) },
    ): List<CartLine> {
        val activas = active(reguli, momentMs)
        if (linii.isEmpty()) return linii
        // Niciun discount de oferit: doar un bon cu reținut rămas mai cere suprascriere.
        if (activas.isEmpty()) {
            // The same list is returned when nothing changes.
            if (linii.none { it.discount > Money.ZERO }) return linii
            return linii.map { if (it.discount > Money.ZERO) it.copy(discount = Money.ZERO) else it }
        }

        // Amounts from all active rules add up here per line id.
        val discountPeLinie = HashMap<Long, Money>()
        for (regula in activas) {
            val atinse = linii.filter { seAplica(regula, it, subarbore) }
            if (atinse.isEmpty()) continue
            val cantitateTotala = atinse.sumOf { it.qty.miimi }
            // The minimum quantity is checked against the combined quantity of all matched lines,
            // not per line.
            if (Qty(cantitateTotala) < regula.cantitateMinima) continue

            when (regula.tip) {
                TipDiscount.PROCENT -> atinse.forEach { linie ->
                    adauga(discountPeLinie, linie, brut(linie).percent(regula.valoare))
                }
                TipDiscount.PRET_FIX -> atinse.forEach { linie ->
                    // Discount-ul e diferența față de „preț fix × cantitate"; un produs deja
                    // ieftin nu primește discount negativ.
                    val devine = Money.of(regula.valoare) * linie.qty   // Qty e deja în milimi
                    val pierde = brut(linie) - devine
                    if (pierde > Money.ZERO) adauga(discountPeLinie, linie, pierde)
                }
                TipDiscount.AL_N_LEA -> atinse.forEach { linie ->
                    // N-1 la preț întreg, al N-lea la preț-procent. Qty e în milimi (1 000 =
                    // 1 buc) — aritmetică pe milimi ar da sute de „rânduri".
                    val bucati = (linie.qty.miimi / 1000).toInt()            // bucățile întregi ale liniei
                    // This counts full groups of n, with any n below 2 treated as 2, and
                    // fractional quantity is dropped. Example: 7 pieces with n=3 gives 2
                    // discounted units.
                    val bucatiReduse = bucati / maxOf(regula.n, 2)
                    if (bucatiReduse > 0) adauga(discountPeLinie, linie, (linie.unitPrice * bucatiReduse).percent(regula.valoare))
                }
                TipDiscount.SUMA -> {
                    // O sumă pe bon, cotă-parte pe linii după greutatea brutului.
                    val total = atinse.fold(Money.ZERO) { s, l -> s + brut(l) }
                    // Here continue moves on to the next rule. A zero total would otherwise divide
                    // by zero below.
                    if (total <= Money.ZERO) continue
                    val sumaBon = minOf(Money.of(regula.valoare), total)
                    var distribuit = Money.ZERO
                    // Each share is truncated by integer division, and the last line takes the
                    // remainder, so the shares always add up to sumaBon exactly. Example: 1.00
                    // split over gross 1.00 and 2.00 gives 33 and 67 cents.
                    atinse.forEachIndexed { i, linie ->
                        val parte = if (i == atinse.lastIndex) sumaBon - distribuit
                        else Money(brut(linie).minor * sumaBon.minor / total.minor)
                        adauga(discountPeLinie, linie, parte)
                        distribuit += parte
                    }
                }
            }
        }

        // Several rules can stack on one line, so the sum is capped at that line's gross.
        return linii.map { linie ->
            val valabil = minOf(discountPeLinie[linie.id] ?: Money.ZERO, brut(linie))
            if (valabil != linie.discount) linie.copy(discount = valabil) else linie
        }
    }

    private fun brut(linie: CartLine) = linie.unitPrice * linie.qty

    private fun adauga(acumulat: HashMap<Long, Money>, linie: CartLine, suma: Money) {
        // Zero or negative amounts are ignored, so no rule can raise a line's price.
        if (suma <= Money.ZERO) return
        acumulat[linie.id] = (acumulat[linie.id] ?: Money.ZERO) + suma
    }

    private fun seAplica(regula: RegulaDiscount, linie: CartLine, subarbore: (String) -> Set<String>): Boolean =
        when (regula.aplicare) {
            AplicareDiscount.BON -> true
            AplicareDiscount.PRODUSE -> linie.product.id in regula.produseIds
            AplicareDiscount.CATEGORIE ->
                regula.categorieId.isNotBlank() && linie.product.categoryId in subarbore(regula.categorieId)
        }

    /** Interval ceasornicesc (start inclusiv, stop exclusiv); `start > stop` = trece de miezul nopții. */
    private fun inInterval(minut: Int, start: Int, stop: Int): Boolean =
        if (start <= stop) minut in start until stop else (minut >= start || minut < stop)
}
