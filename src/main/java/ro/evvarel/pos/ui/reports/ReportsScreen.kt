/*
 * Renders the day's activity log: a top band with today's receipt count and total cashed, then one
 * scrolling list split into sales and all other events. The caller supplies the events and the
 * day's figures, and this code only splits the list by type before drawing. RandEveniment draws
 * every event row, using the date formatter and currency string passed down from ReportsScreen. An
 * empty section shows a muted placeholder instead of rows.
 */
package ro.evvarel.pos.ui.reports

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ro.evvarel.pos.core.Money
import ro.evvarel.pos.core.format
import ro.evvarel.pos.data.Eveniment
import ro.evvarel.pos.data.TipEveniment

/** Jurnalul (Rapoarte): cifrele zilei (bonuri + total) și activitatea zilei. */
@Composable
fun ReportsScreen(
    evenimente: List<Eveniment>,
    bonuriAzi: Int,
    totalAzi: Long,
    moneda: String,
    modifier: Modifier = Modifier,
) {
    // remember keeps one formatter across recompositions instead of building a new one each time;
    // the pattern gives day, abbreviated month and 24-hour time, with Romanian month names.
    val formatOra = remember { SimpleDateFormat("d MMM, HH:mm", Locale("ro", "RO")) }
    // This filter and the next split the list by type, so every event lands in exactly one section
    // and keeps its original order there.
    val vanzari = evenimente.filter { it.tip == TipEveniment.VANZARE }
    val altele = evenimente.filter { it.tip != TipEveniment.VANZARE }
    Column(modifier = modifier.fillMaxSize()) {
        // Cifrele zilei.
        Surface(modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.surfaceVariant) {
            Row(
                modifier = Modifier.padding(horizontal = 22.dp, vertical = 18.dp),
                horizontalArrangement = Arrangement.spacedBy(40.dp),
            ) {
                Cifra("Bonuri azi", bonuriAzi.toString())
                // The total arrives as a raw Long and is wrapped in Money so it is formatted the
                // same way as each row's amount.
                Cifra("Încasat azi", format(Money(totalAzi), moneda))
            }
        }
        // Headings, placeholders and rows are all items of one lazy list, so both sections scroll
        // together; the final spacer leaves room below the last row.
        LazyColumn(modifier = Modifier.fillMaxSize().padding(horizontal = 20.dp)) {
            item {
                Text(
                    "Vânzări", style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(top = 18.dp, bottom = 4.dp),
                )
            }
            // With no sales, a single placeholder item replaces the rows so the heading never
            // stands alone; the second section follows the same rule.
            if (vanzari.isEmpty()) item { Gol("Niciun bon emis.") } else items(vanzari) { RandEveniment(it, formatOra, moneda) }
            item {
                Text(
                    "Casă & control", style = MaterialTheme.typography.titleSmall,
                    color = MaterialTheme.colorScheme.primary, modifier = Modifier.padding(top = 20.dp, bottom = 4.dp),
                )
            }
            if (altele.isEmpty()) item { Gol("Nimic consemnat încă.") } else items(altele) { RandEveniment(it, formatOra, moneda) }
            item { Spacer(Modifier.height(20.dp)) }
        }
    }
}

/**
 * Shows a small muted label above a large value, for the figures band.
 */
@Composable
private fun Cifra(eticheta: String, valoare: String) {
    Column {
        Text(eticheta, style = MaterialTheme.typography.labelSmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        Text(valoare, style = MaterialTheme.typography.headlineSmall)
    }
}

/**
 * Placeholder text shown in place of an empty section.
 */
@Composable
internal fun Gol(text: String) =
    Text(text, modifier = Modifier.padding(vertical = 12.dp), style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant)

@Composable
private fun RandEveniment(e: Eveniment, formatOra: SimpleDateFormat, moneda: String) {
    Column {
        Row(
            modifier = Modifier.fillMaxWidth().padding(vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(modifier = Modifier.padding(end = 12.dp)) {
                Text(
                    e.tip.eticheta,
                    style = MaterialTheme.typography.titleSmall,
                    color = if (e.tip == TipEveniment.VANZARE) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.error,
                )
                Text(
                    formatOra.format(Date(e.laMs)) + if (e.bon > 0) " · bon ${e.bon}" else "",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
            // weight(1f) gives the description all the width left after the label column and the
            // amount, keeping the amount at the right edge.
            Text(e.descriere, style = MaterialTheme.typography.bodyMedium, color = MaterialTheme.colorScheme.onSurfaceVariant, modifier = Modifier.weight(1f))
            Text(format(Money(e.sumaMinor), moneda), style = MaterialTheme.typography.titleSmall)
        }
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    }
}
