package ro.evvarel.pos.tiparire

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.core.Money
import ro.evvarel.pos.core.format
import ro.evvarel.pos.core.Qty
import ro.evvarel.pos.data.CartLine
import ro.evvarel.pos.data.CartTotals
import ro.evvarel.pos.data.Category
import ro.evvarel.pos.data.Product

/** Biletele tipărite: de comandă (bucătărie/bar), nota de plată (care nu e
 *  bon fiscal) și bonul de test al unei imprimante. */
object BileteComanda {

    /**
     * A new formatter is built on each call, since `SimpleDateFormat` instances are not safe to
     * share between threads.
     */
    private fun acum(): String =
        SimpleDateFormat("dd.MM.yyyy HH:mm", Locale("ro", "RO")).format(Date())

    /** Suma pentru nota de plată: doar numărul, fără simbolul monedei. */
    private fun suma(value: Money): String = value.format("").trim()

    /** Antetul biletului: titlul, eticheta cu numărul de persoane, apoi
     *  ospătarul (dacă e completat) și data/ora. */
    private fun antet(b: BiletBuilder, titlu: String, eticheta: String, persoane: Int, ospatar: String) {
        b.text(titlu.uppercase(), bold = true, mare = true, aliniere = Aliniere.CENTRU)
        // A count of zero or less leaves the label without the people suffix.
        val nrPers = if (persoane > 0) " · $persoane pers." else ""
        b.text("$eticheta$nrPers", bold = true, mare = true, aliniere = Aliniere.CENTRU)
        // A blank waiter name is dropped, so the line never starts with a separator.
        val riga = listOfNotNull(ospatar.takeIf { it.isNotBlank() }, acum()).joinToString(" · ")
        b.text(riga, aliniere = Aliniere.CENTRU)
    }

    /** Liniile unui departament: cantitate și produs, apoi nota liniei;
     *  mărimea produsului și a notelor după configurare. */
    private fun produse(b: BiletBuilder, ls: List<LinieDeTrimis>, config: ConfigTiparire) {
        for (t in ls) {
            b.text("${t.cantitate.format()} x ${t.linie.product.name}",
                bold = true, indent = 2, scala = config.marimeProduse.scala)
            t.linie.note?.takeIf { it.isNotBlank() }?.let {
                b.text("  > $it", indent = 4, scala = config.marimeObservatii.scala)
            }
        }
    }

    /** Un bilet cu câte o secțiune marcată pentru fiecare departament. */
    private fun peSectiuni(
        b: BiletBuilder, grupuri: List<Pair<String, List<LinieDeTrimis>>>, config: ConfigTiparire,
    ) {
        for ((s, ls) in grupuri) {
            // Each section opens with a rule, and one more rule closes the last section.
            b.linie()
            b.text("— ${s.uppercase()} —", bold = true, aliniere = Aliniere.CENTRU)
            produse(b, ls, config)
        }
        b.linie()
    }

    /**
     * Bonurile pentru trimitere la bucătărie, grupate pe imprimanta țintă:
     * un bilet per departament sau un singur bilet cu secțiuni pentru
     * departamentele aceleiași imprimante.
     */
    fun pentruTrimitere(
        config: ConfigTiparire,
        categorii: List<Category>,
        eticheta: String,
        persoane: Int,
        ospatar: String,
        linii: List<LinieDeTrimis>,
    ): List<LucrareTiparire> {
        val dupaId = categorii.associateBy { it.id }
        // Associated lines and zero-quantity lines are never sent. Lines whose product maps to no
        // department are dropped by `mapNotNull`.
        val perDept = linii
            .filter { !it.linie.eAsociat && !it.cantitate.eZero }  // fără liniile asociate și fără cantitate zero
            .mapNotNull { t -> config.departamentPentru(t.linie.product, dupaId)?.let { it to t } }
            .groupBy({ it.first }) { it.second }
            // Departamentele fără imprimantă configurată nu se tipăresc.
            .filterKeys { config.imprimanta(it.imprimantaId) != null }
        // The `!!` depends on the filter above having kept only departments for which
        // `config.imprimanta` returned a printer. Grouping keeps first-seen order, so printers and
        // their departments follow the order of the lines.
        val perImprimanta = perDept.entries
            .groupBy({ it.key.imprimantaId!! }) { it.key to it.value }

        return perImprimanta.flatMap { (impId, dept) ->
            val imp = config.imprimanta(impId)!!
            // Câte un bilet per departament dacă imprimanta o cere sau are un
            // singur departament; altfel un singur bilet cu secțiuni.
            if (imp.unBiletPeDepartament || dept.size == 1) {
                dept.map { (de, lt) ->
                    LucrareTiparire(
                        titlu = "${de.nume} · $eticheta",
                        imprimantaId = impId,
                        rezervaId = de.rezervaId,
                        bilet = bilet {
                            antet(this, de.nume, eticheta, persoane, ospatar)
                            linie()
                            produse(this, lt, config)
                            linie()
                        },
                    )
                }
            } else {
                listOf(LucrareTiparire(
                    titlu = "${dept.joinToString(", ") { it.first.nume }} · $eticheta",
                    imprimantaId = impId,
                    rezervaId = dept.first().first.rezervaId,
                    bilet = bilet {
                        antet(this, "Comandă", eticheta, persoane, ospatar)
                        peSectiuni(this, dept.map { it.first.nume to it.second }, config)
                    },
                ))
            }
        }
    }

    /** Nota de plată imprimată: liniile, Discount / Serviciu / Consumație /
     *  Bacșiș / TOTAL și, dacă nu e declarat bacșiș, procentele de
     *  recomandare marcabile pe hârtie. */
    fun nota(
        firma: String,
        eticheta: String,
        ospatar: String,
        linii: List<CartLine>,
        totaluri: CartTotals,
        moneda: String,
        procenteBacsis: List<Int>? = null,
        textBacsis: String = "",
        logo: Rand.Imagine? = null,
        marimi: ConfigTiparire = ConfigTiparire(),
    ): Bilet = bilet {
        val scP = marimi.notaMarimeProduse.scala
        val scT = marimi.notaMarimeTotal.scala
        val scB = marimi.notaMarimeBacsis.scala
        imagine(logo)
        if (firma.isNotBlank()) text(firma, bold = true, aliniere = Aliniere.CENTRU)
        text("NOTĂ DE PLATĂ", bold = true, mare = true, aliniere = Aliniere.CENTRU)
        text(eticheta, bold = true, aliniere = Aliniere.CENTRU)
        val riga = listOfNotNull(ospatar.takeIf { it.isNotBlank() }, acum()).joinToString(" · ")
        text(riga, aliniere = Aliniere.CENTRU)
        linie()
        for (l in linii) {
            text(l.product.name, bold = true, scala = scP)
            coloane("  ${l.qty.format()} x ${suma(l.unitPrice)}", suma(l.total), scala = scP)
        }
        linie()
        // Zero amounts get no row. The discount is printed with a leading minus.
        if (totaluri.discount > Money.ZERO) coloane("Discount", "-${suma(totaluri.discount)}")
        if (totaluri.serviceCharge > Money.ZERO) coloane("Serviciu", suma(totaluri.serviceCharge))
        if (totaluri.bacsis > Money.ZERO) {
            // Consumption is the total without the declared tip. For example, a total of 110 with
            // a tip of 10 prints 100.
            coloane("Consumație", suma(totaluri.total - totaluri.bacsis))
            coloane("Bacșiș", suma(totaluri.bacsis))
        }
        coloane("TOTAL", totaluri.total.format(moneda), bold = true, scala = scT)
        // The tip grid prints only when a list of percentages is passed and no tip is declared
        // yet. The base leaves out the service charge. For example, subtotal 200 minus discount 20
        // gives a base of 180, so 10% prints 18, and the "Total" line shows the total plus 18.
        if (procenteBacsis != null && totaluri.bacsis == Money.ZERO) {
            val baza = totaluri.subtotal - totaluri.discount
            spatiu()
            linie()
            text("BACȘIȘ", bold = true, mare = true, aliniere = Aliniere.CENTRU)
            if (textBacsis.isNotBlank()) {
                text(textBacsis.trim(), aliniere = Aliniere.CENTRU)
            }
            spatiu()
            for (p in procenteBacsis) {
                val v = baza.percent(p.toDouble())
                text("[  ] $p% = ${suma(v)}", bold = true, scala = scB)
                text("      Total: ${(totaluri.total + v).format(moneda)}", indent = 6)
            }
            text("[  ] Altă sumă: ________", bold = true, scala = scB)
            linie()
        }
        spatiu()
        text("Acest document nu este bon fiscal.", aliniere = Aliniere.CENTRU)
        text("Vă mulțumim!", aliniere = Aliniere.CENTRU)
    }

    /**
     * Bon de test pentru o imprimantă: numele și descrierea ei, diacritice,
     * un marcaj pe lățimea de coloane setată, apoi un bilet de comandă și
     * două note de plată cu date exemplu, prin [nota]. Departamentele și
     * preparatele sunt EXEMPLE de layout (nu vin din meniu).
     */
    fun test(
        imp: Imprimanta,
        config: ConfigTiparire = ConfigTiparire(),
        pos: PosConfig? = null,
        firma: String = "",
        logo: Rand.Imagine? = null,
    ): Bilet {
        var id = 1L
        // `id++` yields the current value and then increments, so the product id uses the already
        // increased counter. The first line gets id 1 and product id "test2", and ids stay unique.
        fun linie(nume: String, pret: Double, qty: Int, note: String? = null) = CartLine(
            id = id++,
            product = Product(
                id = "test${id}", name = nume, categoryId = "", price = Money.of(pret),
            ),
            qty = Qty.ofBucati(qty),
            note = note,
        )
        val bucatarie = listOf(
            linie("Ciorbă de burtă", 24.0, 2, "fără smântână, ardei separat"),
            linie("Pizza Quattro Stagioni", 42.0, 1, "blat subțire"),
            linie("Salată grecească", 29.5, 1),
            linie("Papanași cu smântână", 26.0, 2),
        )
        val bar = listOf(
            linie("Limonadă cu mentă", 18.0, 2, "fără gheață"),
            linie("Espresso", 9.0, 1, "lung"),
            linie("Apă plată 0,5 l", 8.0, 2),
        )
        return bilet {
            text("TEST IMPRIMANTĂ", bold = true, mare = true, aliniere = Aliniere.CENTRU)
            text(imp.nume.ifBlank { "Imprimantă" }, aliniere = Aliniere.CENTRU)
            text(imp.descriere, aliniere = Aliniere.CENTRU)
            text("Diacritice: ăâîșț ĂÂÎȘȚ", aliniere = Aliniere.CENTRU)
            // Marcaj de lățime: exact câte coloane are imprimanta setată.
            text("1234567890".repeat(6).take(imp.latime.coloane))
            taie()
            antet(this, "Comandă", "Masa 12", 4, "Ana")
            peSectiuni(
                this, listOf("Bucătărie" to bucatarie.map { LinieDeTrimis(it, it.qty) },
                    "Bar" to bar.map { LinieDeTrimis(it, it.qty) }), config,
            )
            taie()
            val toate = bucatarie + bar
            // With the sample lines, the subtotal is 48 + 42 + 29.5 + 52 + 36 + 9 + 16 = 232.5.
            val sub = toate.fold(Money.ZERO) { acc, l -> acc + l.total }
            // Falls back to 5% and 10% when there is no configuration or its list is empty.
            val procente = pos?.bacsisProcente?.takeIf { it.isNotEmpty() } ?: listOf(5, 10)
            val moneda = pos?.currency ?: "lei"
            // Cu bacșiș de recomandare (grilele apar).
            adauga(nota(firma, "Masa 12", "Ana", toate,
                CartTotals(sub, Money.ZERO, Money.ZERO, Money.ZERO, Money.ZERO, total = sub),
                moneda, procente, pos?.bacsisText ?: PosConfig().bacsisText, logo, config))
            taie()
            // Cu bacșiș-sumă deja declarat.
            val bacsis = sub.percent(10.0)
            // No percentage list is passed here, so the grid is skipped. The 10% tip instead shows
            // up as the Consumption and Tip rows.
            adauga(nota(firma, "Masa 12 · cu bacșiș 10%", "Ana", toate,
                CartTotals(sub, Money.ZERO, Money.ZERO, bacsis, Money.ZERO, total = sub + bacsis),
                moneda, logo = logo, marimi = config))
        }
    }
}
