/*
 * Renders a dialog body that edits one discount rule held in a MutableState, with a scrolling form
 * above a fixed Cancel/Save row. Every field writes back by replacing the whole RegulaDiscount
 * with a copy, so the caller's state always holds the latest draft and recomposition redraws the
 * form from it. The category and product pickers receive the same state object and edit it
 * directly, and the product picker also shares the search text state. Nothing is stored here: the
 * draft leaves only through onSalveaza, while onRenunta is called without touching the state.
 */
package ro.evvarel.pos.ui.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import ro.evvarel.pos.config.AplicareDiscount
import ro.evvarel.pos.config.RegulaDiscount
import ro.evvarel.pos.config.TipDiscount
import ro.evvarel.pos.core.Qty
import ro.evvarel.pos.data.Category
import ro.evvarel.pos.data.Product
import ro.evvarel.pos.ui.common.PosButton
import ro.evvarel.pos.ui.common.SelectField

/** Conținutul editorului de regulă. */
@Composable
internal fun EditorRegulaContent(
    lucru: MutableState<RegulaDiscount>,
    moneda: String,
    categorii: List<Category>,
    cautare: MutableState<String>,
    produse: List<Product>,
    onRenunta: () -> Unit,
    onSalveaza: (RegulaDiscount) -> Unit,
) {
    // Delegating to lucru means each assignment below replaces the value inside the caller's
    // MutableState rather than a local variable, so the pickers that receive lucru see the same
    // draft.
    var regula by lucru
    var textCautare by cautare
    // Kept as a plain number so one value serves as the header gap, the spacing of the value row
    // and the padding before the Save button.
    val gap = 12f
    Column(Modifier.padding(24.dp)) {
        Text("Regulă de discount", style = MaterialTheme.typography.headlineSmall)
        // weight with fill = false lets the form shrink to its content while leaving room for the
        // button row, and the 560 dp cap with vertical scrolling keeps Save on screen when every
        // section is open.
        Column(
            Modifier.weight(1f, fill = false).heightIn(max = 560.dp).verticalScroll(rememberScrollState())
                .padding(top = gap.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            OutlinedTextField(regula.nume, { regula = regula.copy(nume = it) },
                Modifier.fillMaxWidth(), label = { Text("Nume regulă") }, singleLine = true)

            // ---- Când se aplică ----
            Eticheta("Când se aplică")
            SelectorZile(regula.zile) { regula = regula.copy(zile = it) }
            SelectorInterval(
                oraInceput = regula.oraStart, oraSfarsit = regula.oraStop,
                onInceputChange = { regula = regula.copy(oraStart = it) },
                onSfarsitChange = { regula = regula.copy(oraStop = it) },
            )

            // ---- Ce reducere ----
            Eticheta("Ce reducere")
            // Both the whole row and its radio button set the same type, so tapping the title or
            // explanation selects it too.
            TipDiscount.entries.forEach { tip ->
                Row(Modifier.fillMaxWidth().clickable { regula = regula.copy(tip = tip) },
                    verticalAlignment = Alignment.CenterVertically) {
                    RadioButton(regula.tip == tip, { regula = regula.copy(tip = tip) })
                    Column(Modifier.padding(start = 4.dp)) {
                        Text(tip.titlu, style = MaterialTheme.typography.bodyLarge)
                        Text(tip.explicatie, style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(gap.dp),
                verticalAlignment = Alignment.CenterVertically) {
                // Percentage and every-Nth types show a percent sign after the value; every other
                // type shows the currency passed in as moneda.
                val sufixValoare = when (regula.tip) {
                    TipDiscount.PROCENT, TipDiscount.AL_N_LEA -> "%"
                    else -> moneda
                }
                CampNumar(regula.valoare, "Valoare", sufixValoare, Modifier.weight(1f)) {
                    regula = regula.copy(valoare = it)
                }
                // The item count is editable only for the every-Nth type, passing 2 and 12 after
                // the current n; choosing another type leaves the stored n as it was.
                if (regula.tip == TipDiscount.AL_N_LEA) {
                    Stepper("La fiecare", regula.n, 2, 12, "buc") { regula = regula.copy(n = it) }
                }
            }

            // ---- Pe ce se aplică ----
            SelectField("Pe ce se aplică", regula.aplicare, AplicareDiscount.entries,
                { it.titlu }, onChange = { regula = regula.copy(aplicare = it) })
            // Switching aplicare only changes which picker is shown; copy carries the other fields
            // over, so earlier selections such as produseIds stay in the rule.
            if (regula.aplicare == AplicareDiscount.CATEGORIE) {
                Text("Regula prinde și subcategoriile categoriei alese.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                ListaSelectie(200.dp) { RegulaCategoriiContent(categorii, lucru) }
            }
            if (regula.aplicare == AplicareDiscount.PRODUSE) {
                OutlinedTextField(textCautare, { textCautare = it }, Modifier.fillMaxWidth(),
                    label = { Text("Caută produs") }, singleLine = true)
                // The count reads produseIds from the shared draft, so it updates as soon as
                // RegulaProduseContent writes a selection into lucru.
                Text("${regula.produseIds.size} produse alese",
                    color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
                ListaSelectie(240.dp) { RegulaProduseContent(produse, cautare, lucru) }
            }

            // ---- Condiție de cantitate ----
            Eticheta("Condiție de cantitate")
            // cantitateMinima counts thousandths, and the integer division drops any fraction:
            // 2500 shows as 2 and 999 as 0. Qty.ofBucati writes whole units back, so a fractional
            // minimum becomes whole once the stepper changes it; 0 and 50 follow the current
            // value.
            Stepper("Se aplică de la", (regula.cantitateMinima.miimi / 1_000).toInt(), 0, 50, "buc") {
                regula = regula.copy(cantitateMinima = Qty.ofBucati(it))
            }
            Text("Zero înseamnă fără condiție. Cantitatea se numără pe toate produsele care se potrivesc, " +
                "nu pe fiecare linie în parte.", color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
        }
        Row(Modifier.fillMaxWidth().padding(top = 16.dp),
            horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
            TextButton(onRenunta) { Text("Renunță") }
            // The lambda reads regula when tapped, so Save hands over the draft with every edit
            // made up to that moment.
            PosButton({ onSalveaza(regula) }, Modifier.padding(start = gap.dp)) { Text("Salvează regula") }
        }
    }
}
