package ro.evvarel.pos

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.stateIn
import ro.evvarel.pos.config.Plata
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.config.formatPercent
import ro.evvarel.pos.core.Money
import ro.evvarel.pos.core.format
import ro.evvarel.pos.core.sum
import ro.evvarel.pos.data.Bacsis
import ro.evvarel.pos.data.CartLine
import ro.evvarel.pos.data.CartTotals
import ro.evvarel.pos.data.Eveniment
import ro.evvarel.pos.data.Jurnal
import ro.evvarel.pos.data.Order
import ro.evvarel.pos.data.Product
import ro.evvarel.pos.data.TipEveniment
import ro.evvarel.pos.fiscal.VatClass
import ro.evvarel.pos.net.ClientFactura
import ro.evvarel.pos.net.SaleExport
import ro.evvarel.pos.net.SalesOutbox

class PosViewModel(application: Application) : AndroidViewModel(application) {
    private val repository = PosRepository(application)
    private val outbox = SalesOutbox(application)
    private val jurnal = Jurnal(application)
    /**
     * Until the repository emits, the default PosConfig() is used. Upstream collection continues
     * for 5 s after the last subscriber leaves.
     */
    val config: StateFlow<PosConfig> = repository.config.stateIn(
        viewModelScope,
        SharingStarted.WhileSubscribed(5_000),
        PosConfig()
    )

    private val _ui = MutableStateFlow(PosUiState())

    private suspend fun exportSale(
        lines: List<CartLine>,
        totals: CartTotals,
        config: PosConfig,
        plata: Plata,
        receiptNumber: String?,
        discountPercent: Double,
        client: ClientFactura?
    ): SaleExport {
        // The journal entry is written before the export is built and queued.
        jurnal.scrie(Eveniment(
            data = System.currentTimeMillis(),
            tip = TipEveniment.VANZARE,
            cod = "${lines.size} produse · ${plata.descriere(config.currency)}" +
                (client?.let { " · factură ${it.nume}" } ?: "") +
                (if (plata.taxe > Money.ZERO) " · taxe ${plata.taxe.format(config.currency)}"
                else "") +
                (receiptNumber?.let { " · bon fiscal $it" } ?: ""),
            valoare = plata.incasat,
            userActiv = _ui.value.bonActiv
        ))
        val export = SaleExport(
            id = System.currentTimeMillis().toString(36),
            registerName = config.api.registerName.ifBlank { config.registerName },
            createdAtIso = outbox.nowIso(),
            lines = liniiExport(lines, totals, config, plata, discountPercent),
            subtotal = totals.subtotal,
            discount = totals.discount,
            serviceCharge = totals.serviceCharge,
            vatTotal = totals.vat,
            grandTotal = plata.incasat,
            paymentType = if (plata.eCombinata) "COMBINAT" else plata.tenderPrincipal.name,
            paymentExtra = plata.taxe,
            paymentDescription = plata.descriere(config.currency),
            paymentCash = plata.cash,
            paymentCard = plata.card,
            paymentTicket = plata.tichete,
            client = client,
            fiscalReceiptNumber = receiptNumber,
            sessionId = _ui.value.sesiuneSedona?.id
        )
        // The sale is stored in the outbox before any send is tried, and the pending count is
        // refreshed before the flush.
        outbox.enqueue(export)
        refreshPendingCount()
        flushOutbox(silent = true)
        return export
    }

    private fun liniiExport(
        lines: List<CartLine>,
        totals: CartTotals,
        config: PosConfig,
        plata: Plata,
        discountPercent: Double
    ): List<SaleExport.Line> {
        fun linieSpeciala(name: String, total: Money, vatClass: VatClass) = SaleExport.Line(
            productId = "",
            name = name,
            qty = 1.0,
            unitPrice = total,
            total = total,
            vatClass = vatClass.letter,
            unit = "-",
            vatRate = config.vatRate(vatClass),
            vatIncluded = config.vatIncludedInPrice,
            special = true
        )

        val discount = if (config.discountsEnabled) discountPercent else 0.0
        val exported = buildList {
            lines.forEach { line ->
                add(SaleExport.Line(
                    productId = line.product.id,
                    name = line.product.name,
                    qty = line.qty.toDouble(),
                    unitPrice = line.unitPrice,
                    total = line.total,
                    vatClass = line.product.vatClass.letter,
                    unit = "BUC",
                    code = line.product.code,
                    barcode = line.product.barcode,
                    vatRate = config.vatRate(line.product.vatClass),
                    vatIncluded = config.vatIncludedInPrice
                ))
            }
            if (discount > 0.0) {
                // This base repeats the per-line percent from totals(), so the discount lines
                // follow the same per-class split.
                val baseByClass = lines.groupBy { it.product.vatClass }
                    .mapValues { (_, grupLinii) ->
                        grupLinii.fold(Money.ZERO) { acc, linie ->
                            acc + linie.total.percent(discount)
                        }
                    }
                baseByClass.forEach { (vatClass, base) ->
                    if (base <= Money.ZERO) return@forEach
                    // The class letter is appended only when the discount spans more than one VAT
                    // class.
                    add(linieSpeciala(
                        name = if (baseByClass.size > 1) "Discount " +
                            "${formatPercent(discount)} (${vatClass.letter})"
                        else "Discount ${formatPercent(discount)}",
                        total = (-base),
                        vatClass = vatClass
                    ))
                }
            }
            // The following extra lines are added only when positive, so zero amounts produce no
            // line.
            if (totals.bacsis > Money.ZERO) add(linieSpeciala(
                name = "Bacșiș",
                total = totals.bacsis,
                vatClass = config.bacsisClasaTva
            ))
            if (totals.serviceCharge > Money.ZERO) add(linieSpeciala(
                name = "Taxa de serviciu ${config.serviceChargePercent.toInt()}%",
                total = totals.serviceCharge,
                vatClass = config.fiscalServiceVatClass
            ))
            if (plata.taxaProcesare > Money.ZERO) add(linieSpeciala(
                name = "Taxa de procesare",
                total = plata.taxaProcesare,
                vatClass = config.taxeVatClass
            ))
            if (plata.taxaTransport > Money.ZERO) add(linieSpeciala(
                name = "Taxa de transport",
                total = plata.taxaTransport,
                vatClass = config.taxeVatClass
            ))
            if (plata.taxaAmbalare > Money.ZERO) add(linieSpeciala(
                name = "Taxa de ambalare",
                total = plata.taxaAmbalare,
                vatClass = config.taxeVatClass
            ))
            if (plata.taxaCard > Money.ZERO) add(linieSpeciala(
                name = "Comision card",
                total = plata.taxaCard,
                vatClass = config.taxeVatClass
            ))
        }
        return exported
    }

    /** Produsele vizibile pentru ecranul POS, filtrate dupa categorie, cautare si pret. */
    fun visibleProducts(state: PosUiState = _ui.value): List<Product> {
        val config = config.value
        // A null result means that no category filter applies.
        val allowedCategories = subarbore(state, state.selectedCategoryId)

        return state.catalog.filter { product ->
            (allowedCategories == null || product.categoryId in allowedCategories) &&
                (state.query.isBlank() || potrivesteCautarea(product, state.query)) &&
                (!config.hideZeroPriceProducts || product.price > Money.ZERO)
        }.let { produse ->
            if (config.sortareDupaVanzari) {
                // The score is quantity plus order count, and products without stats score zero.
                // The sort is stable, so ties keep catalog order.
                produse.sortedByDescending {
                    state.stats[it.id].let { s -> (s?.qty ?: 0.0) + (s?.orders ?: 0) }
                }
            } else produse
        }
    }

    fun selectedOrder(state: PosUiState = _ui.value): Order? =
        state.orders.firstOrNull { it.id == state.selectedOrderId }

    companion object {
        /** Totalurile cosului: subtotal, discount, taxa de serviciu, bacsis si TVA. */
        fun totals(
            lines: List<CartLine>,
            config: PosConfig,
            discountPercent: Double = 0.0,
            bacsis: Bacsis? = null
        ): CartTotals {
            val subtotal = lines.map { it.total }.sum()
            val discPct = if (config.discountsEnabled) discountPercent else 0.0

            // Net dupa discount, grupat pe clasa de TVA
            val netByVatClass = LinkedHashMap<VatClass, Money>()
            // Each line is discounted on its own and the nets are kept per VAT class, so VAT is
            // later computed on discounted amounts. For example, lines of 100 and 50 at 10% give
            // nets of 90 and 45 and a discount of 15.
            lines.forEach { line ->
                val lineNet = line.total - line.total.percent(discPct)
                val vatClass = line.product.vatClass
                netByVatClass[vatClass] = (netByVatClass[vatClass] ?: Money.ZERO) + lineNet
            }
            // The discount is derived as subtotal minus the summed nets rather than as a percent
            // of the subtotal, so it matches the per-line amounts.
            val discount = subtotal - netByVatClass.values.fold(Money.ZERO) { acc, m -> acc + m }
            val net = subtotal - discount

            // The service charge is based on the net after discount, never on the subtotal.
            val service = if (config.serviceChargeEnabled) {
                net.percent(config.serviceChargePercent)
            } else {
                Money.ZERO
            }
            // The service charge joins the net of the fiscal service VAT class, so it carries VAT
            // of that class.
            if (service > Money.ZERO) {
                netByVatClass[config.fiscalServiceVatClass] =
                    (netByVatClass[config.fiscalServiceVatClass] ?: Money.ZERO) + service
            }

            // Classes with no configured rate or a zero rate are left out of vatByClass, so their
            // VAT counts as zero.
            val vatByClass = netByVatClass.mapNotNull { (vatClass, amount) ->
                val rate = config.vatRate(vatClass) ?: return@mapNotNull null
                if (rate == 0.0) return@mapNotNull null
                vatClass to if (config.vatIncludedInPrice) {
                    amount.vatIncluded(rate)
                } else {
                    amount.percent(rate)
                }
            }.toMap()
            val vat = vatByClass.values.fold(Money.ZERO) { acc, m -> acc + m }

            val totalNet = net + service
            // The tip is computed on the net before the service charge and is never added to any
            // VAT class.
            val bacsisVal =
                if (config.bacsisActiv && bacsis != null) bacsis.valoare(net) else Money.ZERO
            // VAT is added on top only when prices exclude it; otherwise it is already inside the
            // net.
            val total = totalNet + bacsisVal + (if (config.vatIncludedInPrice) Money.ZERO else vat)

            return CartTotals(subtotal, discount, service, bacsisVal, vat, vatByClass, total)
        }

    }

    enum class StareCasa { INACTIVA, CONECTARE, PREGATITA, INDISPONIBILA }
}
