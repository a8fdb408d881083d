/*
 * Builds the settings card that manages who may sign in at the till: a local list of operators, an
 * optional switch to take operators from the billing backend, and the auto-lock timeout. The card
 * never changes the config itself. Every edit goes through onChange as a function from old to new
 * PosConfig, so the caller owns and stores the state. The form fields, password and error message
 * are kept only in remembered local state until "Adaugă" passes validation. The current backend is
 * collected from BackendGestiune.curent, so labels and the switch's visibility follow backend
 * changes.
 */
package ro.evvarel.pos.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp

import java.util.Locale

import ro.evvarel.pos.config.CatalogSource
import ro.evvarel.pos.config.OperatorPos
import ro.evvarel.pos.config.Parole
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.net.Backend
import ro.evvarel.pos.net.BackendGestiune
import ro.evvarel.pos.ui.common.CampCuTastatura
import ro.evvarel.pos.ui.common.PosButton
import ro.evvarel.pos.ui.common.PosOutlinedButton
import ro.evvarel.pos.ui.common.RandButoane

/** Cine intră la casă. */
@Composable
fun OperatorsCard(config: PosConfig, onChange: ((PosConfig) -> PosConfig) -> Unit) {
    // Form drafts live only in composition memory, so they are lost when the card leaves the
    // screen and never reach PosConfig until an add succeeds.
    var numeNou by remember { mutableStateOf("") }
    var parolaNoua by remember { mutableStateOf("") }
    var mesaj by remember { mutableStateOf<String?>(null) }
    val curent by BackendGestiune.curent.collectAsState()
    // Falls back to a generic name while the backend is NECUNOSCUT, so the texts below always have
    // a program name to show.
    val program = if (curent == Backend.NECUNOSCUT) "programul de facturare" else curent.eticheta
    // Comutatorul se arată doar cu catalogul de pe server; la Facturis, doar dacă e deja pornit
    val arataComutator = config.catalogSource == CatalogSource.SERVER &&
        (curent != Backend.FACTURIS || config.operatoriDinSedona)
    SettingsCard("Operatori") {
        Text(
            text = when {
                // The branches are checked in order, so the Sedona message wins even when the
                // local list is empty or full; with three local operators and no Sedona mode the
                // text reads "3 operatori".
                config.folosesteOperatoriSedona ->
                    "Casierii vin din $program. Lista de mai jos rămâne pentru " +
                        "cazurile în care se lucrează și fără server."
                config.operatori.isEmpty() ->
                    "Nu există operatori. Casa pornește direct în ecranul de vânzare, " +
                        "fără să întrebe pe nimeni cine e."
                else -> "${config.operatori.size} operatori. Casa cere autentificare la " +
                    "pornire și după fiecare ieșire din cont."
            },
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(bottom = 14.dp),
        )

        // Hiding the switch does not reset operatoriDinSedona; a value that is already set stays
        // in the config.
        if (arataComutator) {
            SwitchRow(
                label = "Operatorii vin din $program",
                supporting = "Ecranul de intrare arată casierii din $program, iar parola o " +
                    "verifică $program. Bonurile pleacă pe numele celui care le-a făcut, " +
                    "iar cine n-are dreptul de vânzare cu stoc negativ nu poate adăuga pe " +
                    "bon un produs fără stoc. MASTER rămâne oricum, pentru Setări.",
                checked = config.operatoriDinSedona,
                onCheckedChange = { pornit -> onChange { it.copy(operatoriDinSedona = pornit) } },
            )
        }

        HorizontalDivider(
            modifier = Modifier.padding(vertical = 10.dp),
            color = MaterialTheme.colorScheme.outlineVariant,
        )

        for (om in config.operatori) {
            Row(
                modifier = Modifier.fillMaxWidth().padding(vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(modifier = Modifier.weight(1f)) {
                    Text(om.nume, style = MaterialTheme.typography.bodyLarge)
                    Text(
                        if (om.areParola) "Cu parolă" else "Fără parolă — intră direct",
                        style = MaterialTheme.typography.bodySmall,
                        color = if (om.areParola) MaterialTheme.colorScheme.onSurfaceVariant
                        else MaterialTheme.colorScheme.error,
                    )
                }
                // Deletes by exact, case-sensitive name and removes every entry with that name
                // from the latest config passed to the lambda, not from the captured one.
                IconButton(onClick = { onChange { c -> c.copy(operatori = c.operatori.filterNot { it.nume == om.nume }) } }) {
                    Icon(Icons.Default.Delete, contentDescription = "Șterge ${om.nume}")
                }
            }
            HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        }

        SectionLabelIntern("Adaugă operator")
        // Each keystroke also clears mesaj, so an old validation error disappears as soon as the
        // user corrects the input.
        CampCuTastatura(
            value = numeNou,
            onValueChange = { numeNou = it; mesaj = null },
            label = "Nume",
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            maxLength = 30,
        )
        // NumberPassword only chooses the keyboard; the code does not check that the password
        // holds digits only.
        CampCuTastatura(
            value = parolaNoua,
            onValueChange = { parolaNoua = it; mesaj = null },
            label = "Parolă",
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
        )
        mesaj?.let {
            Text(it, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(top = 6.dp))
        }
        RandButoane(modifier = Modifier.padding(top = 12.dp)) {
            // Only the first failing check sets mesaj. For example, name " master " with password
            // "12" is trimmed to "master" and reports the reserved-name error, not the length
            // error. The name is trimmed before it is checked and stored.
            PosButton(onClick = {
                val nume = numeNou.trim()
                when {
                    nume.isEmpty() -> mesaj = "Numele e obligatoriu."
                    nume.equals("MASTER", ignoreCase = true) -> mesaj = "„MASTER” e rezervat administratorului."
                    // The duplicate check is case-insensitive, so "ana" is rejected when "Ana"
                    // exists, even though deletion matches names exactly.
                    config.operatori.any { it.nume.equals(nume, ignoreCase = true) } -> mesaj = "Există deja un operator cu numele ăsta."
                    // An empty password is allowed, one to three characters are rejected, and four
                    // or more are accepted.
                    parolaNoua.isNotEmpty() && parolaNoua.length < 4 -> mesaj = "Parola trebuie să aibă cel puțin 4 caractere."
                    else -> {
                        // Only the output of Parole.cripteaza is stored in OperatorPos; the typed
                        // password is cleared from local state just below.
                        val hash = if (parolaNoua.isEmpty()) "" else Parole.cripteaza(parolaNoua)
                        onChange { c -> c.copy(operatori = c.operatori + OperatorPos(nume, hash)) }
                        // Resetting the fields after a successful add leaves the form ready for
                        // the next operator and, since numeNou is then blank, disables the button
                        // again.
                        numeNou = ""; parolaNoua = ""; mesaj = null
                    }
                }
            }, enabled = numeNou.isNotBlank()) {
                Text("Adaugă")
            }
            if (config.operatori.isNotEmpty()) {
                // Removes every local operator at once, with no confirmation step.
                PosOutlinedButton(onClick = { onChange { it.copy(operatori = emptyList()) } }) {
                    Text("Șterge tot")
                }
            }
        }
        Text(
            text = "Un operator fără parolă intră cu o singură atingere. Util la o tejghea " +
                "unde toată lumea are încredere în toată lumea, dar atunci numele din jurnal " +
                "e o indicație, nu o dovadă.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 12.dp),
        )
        // The field shows the stored value and writes back on every keystroke. Non-digits are
        // dropped, so "12a" stores 12. An empty field, or digits too large for Int, make
        // toIntOrNull return null and store 0, which the supporting text describes as off.
        CampCuTastatura(
            value = config.blocareAutomataMinute.toString(),
            onValueChange = { v -> onChange { it.copy(blocareAutomataMinute = v.filter(Char::isDigit).toIntOrNull() ?: 0) } },
            label = "Blocare automată (minute)",
            modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
            supportingText = "Operatorul iese din cont după atâtea minute fără activitate; 0 = oprită.",
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
            maxLength = 3,
        )
    }
}

/**
 * Uppercases with Locale.ROOT so the label does not change with the device language, for example
 * the Turkish dotted i.
 */
@Composable
private fun SectionLabelIntern(text: String) {
    Text(
        text.uppercase(Locale.ROOT),
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(top = 18.dp),
    )
}
