/*
 * Builds the settings card for four optional surcharges (card fee, processing, transport and
 * packaging) and for the VAT group these surcharges are printed under. Edits never build a full
 * config here: each one passes onChange a function from the old PosConfig to a new one that
 * replaces a single field through copy, and the caller applies it. BlocTaxa turns a Taxa on or off
 * and, only while it is on, shows its mode and value. CampValoare keeps the typed text itself and
 * reports a number upward only when the text parses or is blank.
 */
package ro.evvarel.pos.ui.settings

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import ro.evvarel.pos.config.ModTaxa
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.config.Taxa
import ro.evvarel.pos.fiscal.VatClass
import ro.evvarel.pos.ui.common.SelectField

/**
 * Cardul de setări pentru taxele suplimentare adăugate peste totalul bonului.
 */
@Composable
fun TaxesCard(config: PosConfig, onChange: ((PosConfig) -> PosConfig) -> Unit) {
    SettingsCard("Taxe suplimentare") {
        Text(
            "Taxele se adaugă peste totalul bonului, la încasare. Procentul se " +
                "aplică pe totalul bonului — cu o singură excepție: comisionul de " +
                "card se calculează din suma plătită efectiv cu cardul, nu din tot " +
                "bonul.",
            modifier = Modifier.padding(bottom = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )

        // The callback wraps the new Taxa in an updater, so only taxaCard changes and every other
        // field comes from whatever config the caller applies it to.
        BlocTaxa(
            titlu = "Comision card",
            descriere = "Se calculează din cât se pune pe card. La plata combinată, " +
                "partea dată în numerar sau tichete nu intră în baza lui.",
            taxa = config.taxaCard,
            moneda = config.currency
        ) { noua -> onChange { it.copy(taxaCard = noua) } }

        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))

        BlocTaxa(
            titlu = "Taxă de procesare",
            descriere = "Se aplică pe orice bon, indiferent cum e plătit.",
            taxa = config.taxaProcesare,
            moneda = config.currency
        ) { noua -> onChange { it.copy(taxaProcesare = noua) } }

        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))

        BlocTaxa(
            titlu = "Taxă de transport",
            descriere = "Pentru comenzile livrate.",
            taxa = config.taxaTransport,
            moneda = config.currency
        ) { noua -> onChange { it.copy(taxaTransport = noua) } }

        HorizontalDivider(modifier = Modifier.padding(vertical = 4.dp))

        BlocTaxa(
            titlu = "Taxă de ambalare",
            descriere = "Pentru produsele la pachet.",
            taxa = config.taxaAmbalare,
            moneda = config.currency
        ) { noua -> onChange { it.copy(taxaAmbalare = noua) } }

        // Grupa de TVA a taxelor apare doar cu fiscalizarea pornită și
        // când există taxe.
        if (config.fiscalEnabled && config.areTaxe) {
            HorizontalDivider(modifier = Modifier.padding(vertical = 8.dp))
            Text("Grupa de TVA cu care intră taxele pe bonul fiscal",
                style = MaterialTheme.typography.bodyLarge)
            Text(
                "Taxele se tipăresc ca articole separate. Grupa trebuie să fie " +
                    "una programată în aparat, altfel bonul e refuzat.",
                modifier = Modifier.padding(bottom = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            // The chosen group is stored even though the selector is hidden. Turning fiscalization
            // off or removing all taxes keeps taxeVatClass as it was.
            GrupaTvaTaxe(vc = config.taxeVatClass) { grupa ->
                onChange { it.copy(taxeVatClass = grupa) }
            }
        }
    }
}

/**
 * Un rând cu comutator, urmat — doar când e pornit — de felul taxei și de
 * valoarea ei.
 */
@Composable
private fun BlocTaxa(
    titlu: String,
    descriere: String,
    taxa: Taxa,
    moneda: String,
    onChange: (Taxa) -> Unit
) {
    Column(
        modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)
    ) {
        // copy changes only activa, so mod and valoare survive. Switching a tax off and on again
        // brings back its previous type and value.
        SwitchRow(titlu, descriere, taxa.activa) { checked ->
            onChange(taxa.copy(activa = checked))
        }

        // While the tax is off, CampValoare leaves the composition and its remembered text is
        // discarded. Switching the tax on again rebuilds that text from taxa.valoare.
        if (taxa.activa) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Every ModTaxa entry is offered, labelled by its titlu. Picking one replaces only
                // mod.
                SelectField(
                    "Tip",
                    taxa.mod,
                    ModTaxa.entries,
                    { it.titlu },
                    Modifier.weight(1f)
                ) { mod -> onChange(taxa.copy(mod = mod)) }
                // The same valoare serves both modes, so changing the type keeps the number. For
                // example, 5 as FIX becomes 5 percent under any other mode, and the suffix changes
                // from the currency to "%".
                CampValoare(
                    value = taxa.valoare,
                    sufix = if (taxa.mod == ModTaxa.FIX) moneda else "%",
                    modifier = Modifier.weight(1f)
                ) { d -> onChange(taxa.copy(valoare = d)) }
            }
        }
    }
}

/**
 * Lists every VatClass entry as its letter and label. The list is not narrowed to the groups
 * programmed in the device.
 */
@Composable
private fun GrupaTvaTaxe(vc: VatClass, onChange: (VatClass) -> Unit) {
    SelectField(
        "Grupa de TVA",
        vc,
        VatClass.entries,
        { "Grupa ${it.letter} · ${it.label}" }
    ) { grupa -> onChange(grupa) }
}

/**
 * The first text comes from formatValoare. A value of 5.0 shows as "5", while 2.5 shows as "2.5".
 */
@Composable
private fun CampValoare(
    value: Double,
    sufix: String,
    modifier: Modifier = Modifier,
    onChange: (Double) -> Unit
) {
    // Câmpul ține textul tastat, nu suma.
    var text by remember { mutableStateOf(formatValoare(value)) }
    // The field always shows exactly what was typed. A comma is read as a decimal point, so "2,5"
    // reports 2.5. Text that does not parse, such as "-", reports nothing and the config keeps its
    // last value. Blank text reports 0.0. A parsed negative number such as "-3" is passed on
    // unchanged.
    OutlinedTextField(
        value = text,
        onValueChange = { nou ->
            text = nou
            nou.replace(',', '.').toDoubleOrNull()?.let(onChange)
            if (nou.isBlank()) onChange(0.0)
        },
        modifier = modifier,
        label = { Text("Valoare") },
        singleLine = true,
        suffix = { Text(sufix) },
        keyboardOptions = KeyboardOptions(
            keyboardType = KeyboardType.Decimal
        )
    )
}

/**
 * Valorile întregi se afișează fără zecimale.
 */
private fun formatValoare(v: Double): String =
    if (v % 1.0 == 0.0) v.toInt().toString() else v.toString()
