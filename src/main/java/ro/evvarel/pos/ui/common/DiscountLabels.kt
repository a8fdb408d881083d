/*
 * Builds the pieces of the discount and tip dialogs: fixed-text labels, a confirm button that
 * applies a typed percent to the whole bill or to one cart line, a summary of existing reductions,
 * the target chooser and the list of eligible lines. The current target arrives as a function and
 * is read during composition, so a click acts on the target seen at the last recomposition. The
 * chosen line stays with the caller; StareDelegata turns the caller's getter and setter into a
 * MutableState for DiscountLinesContent.
 */
package ro.evvarel.pos.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.SegmentedButton
import androidx.compose.material3.SegmentedButtonDefaults
import androidx.compose.material3.SingleChoiceSegmentedButtonRowScope
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.config.formatPercent
import ro.evvarel.pos.core.Money
import ro.evvarel.pos.core.format
import ro.evvarel.pos.data.CartLine

// Etichetele și bucățile dialogurilor de discount și bacșiș (DiscountDialog.kt).

@Composable internal fun DiscountTitle() = Text("Discount")
/**
 * Each label composable emits one fixed string and reads no state.
 */
@Composable internal fun DiscountDismissLabel() = Text("Renunță")
@Composable internal fun DiscountFieldLabel() = Text("Alt procent")
@Composable internal fun BacsisTitle() = Text("Bacșiș")
@Composable internal fun BacsisFieldLabel() = Text("Altă sumă")
@Composable internal fun BacsisConfirmLabel() = Text("Aplică")
@Composable internal fun BacsisClearLabel() = Text("Scoate bacșișul")
@Composable internal fun BacsisDiscountLabel() = Text("Înapoi la discount")

/** Textul butonului de scoatere a reducerii pentru ținta curentă. */
@Composable
internal fun RowScope.DiscountClearLabel(tinta: TintaDiscount) =
    DiscountRemoveLabel(remember(tinta) { mutableStateOf<TintaDiscount?>(tinta) })

/** Aplică procentul tastat pe ținta aleasă; activ doar pentru 0–100 % și o țintă existentă. */
@Composable
internal fun DiscountConfirmButton(
    procentLiber: Double?,
    linia: CartLine?,
    onDiscountLinie: (Long, Double) -> Unit,
    onDiscountBon: (Double) -> Unit,
    onDismiss: () -> Unit,
    tinta: () -> TintaDiscount,
) {
    // Read once per composition; both the click handler and the enabled check use this value.
    val tintaCurenta = tinta()
    // Enabled only for a percent in 0.0..100.0 inclusive and a usable target: 150.0 or null stays
    // disabled, and LINIE with no line stays disabled, while BON needs no line.
    PosButton(
        onClick = {
            val procent = procentLiber ?: return@PosButton
            when (tintaCurenta) {
                TintaDiscount.BON -> onDiscountBon(procent)
                // For a line target the cart line's id goes with the percent; with no line nothing
                // is applied, a case the enabled check already excludes.
                TintaDiscount.LINIE -> linia?.let { onDiscountLinie(it.id, procent) }
            }
            onDismiss()
        },
        enabled = procentLiber != null && procentLiber in 0.0..100.0 &&
            (tintaCurenta == TintaDiscount.BON || linia != null),
    ) { Text("Aplică") }
}

/** Rezumatul reducerilor de pe bon, cu ștergerea tuturor reducerilor manuale. */
@Composable
internal fun DiscountSummary(
    procentBon: Double,
    liniiReduse: Int,
    discountTotal: Money,
    config: PosConfig,
    discountManual: Boolean,
    onStergeToate: () -> Unit,
    onDismiss: () -> Unit,
) {
    // Each part appears only when it has something to show: with no bill percent, no reduced lines
    // and no manual discount, only the total line remains.
    Column(Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        if (procentBon > 0.0) Text("Pe bon: −${formatPercent(procentBon)}", style = MaterialTheme.typography.bodyMedium)
        if (liniiReduse > 0) Text("Linii cu reducere: $liniiReduse", style = MaterialTheme.typography.bodyMedium)
        Text("Reducere totală: ${format(discountTotal, config.currency)}", style = MaterialTheme.typography.titleSmall)
        if (discountManual) {
            // Clears first, then closes the dialog.
            TextButton(onClick = { onStergeToate(); onDismiss() }) { Text("Șterge toate reducerile") }
        }
    }
}

/** Alegerea țintei: o linie (doar când există linii eligibile) sau tot bonul. */
@Composable
internal fun SingleChoiceSegmentedButtonRowScope.DiscountTypeChoices(
    selectabile: List<CartLine>,
    tinta: () -> TintaDiscount,
    onTinta: (TintaDiscount) -> Unit,
) {
    // itemShape(i, count) gives each button the shape for its position in the row; every target
    // except BON is disabled when no line is eligible.
    TintaDiscount.entries.forEachIndexed { i, t ->
        SegmentedButton(
            selected = tinta() == t,
            onClick = { onTinta(t) },
            shape = SegmentedButtonDefaults.itemShape(i, TintaDiscount.entries.size),
            enabled = t == TintaDiscount.BON || selectabile.isNotEmpty(),
            label = { Text(t.eticheta) },
        )
    }
}

/** Lista liniilor eligibile ([DiscountLinesContent]); alegerea trece prin [onLiniaAleasa]. */
@Composable
internal fun DiscountLineList(
    selectabile: List<CartLine>,
    linia: () -> CartLine?,
    liniaAleasa: () -> Long?,
    onLiniaAleasa: (Long?) -> Unit,
    config: PosConfig,
) = DiscountLinesContent(selectabile, linia(), StareDelegata(liniaAleasa, onLiniaAleasa), config)

/** O stare citită și scrisă prin funcțiile apelantului. */
private class StareDelegata<T>(private val citeste: () -> T, private val scrie: (T) -> Unit) : MutableState<T> {
    // Holds nothing itself: every read calls citeste and every write calls scrie, so the value is
    // whatever the caller's getter returns at that moment.
    override var value: T
        get() = citeste()
        set(v) = scrie(v)
    override fun component1(): T = value
    // Destructuring yields the setter itself.
    override fun component2(): (T) -> Unit = scrie
}
