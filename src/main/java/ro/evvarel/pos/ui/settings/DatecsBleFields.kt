/*
 * Builds the settings section that searches for Bluetooth LE fiscal cash registers and saves the
 * chosen one into the configuration. The search button calls cauta. If the permissions are already
 * granted, it starts the scan straight away. Otherwise it asks for them, and the result callback
 * starts the scan only if every permission was granted. Three remembered state values (busy flag,
 * error, found list) are set by the scan callback and drive everything shown below the button.
 * Choosing a radio row hands onChange an updater that copies the config with the encoded
 * selection, and the saved value is decoded again to show the current choice.
 */
package ro.evvarel.pos.ui.settings

import android.content.Context
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.fiscal.datecs.DatecsBle
import ro.evvarel.pos.ui.common.PosOutlinedButton
import ro.evvarel.pos.ui.common.SectionLabel

/**
 * How long one scan runs. The button label hardcodes "8 s", so that text must change along with
 * this value.
 */
private const val DURATA_CAUTARE_MS = 8_000L

/**
 * Casele fiscale Datecs BlueCash 50 / 500 folosesc **Bluetooth Low Energy**: nu se împerechează
 * din setările Android, ci se caută și se aleg de aici.
 * Valoarea aleasă se scrie în `PosConfig.fiscalBtDeviceName` prin codificarea [DatecsBle.selectie].
 *
 * @param onChange primește un updater care aplică modificarea asupra configurației.
 */
@Composable
fun DatecsBleFields(
    config: PosConfig,
    onChange: ((PosConfig) -> PosConfig) -> Unit,
) {
    val context = LocalContext.current
    var cautare by remember { mutableStateOf(false) }
    var eroare by remember { mutableStateOf<String?>(null) }
    // Null hides the result area entirely. An empty list means a scan finished with no results and
    // shows the hint text instead.
    var gasite by remember { mutableStateOf<List<DatecsBle.Gasit>?>(null) } // null = încă necăutat

    // Sets the busy flag and clears any old error before scanning. The callback clears the flag
    // and replaces both the list and the error with whatever the scan reports.
    fun porneste() {
        cautare = true
        eroare = null
        DatecsBle.cauta(context, DURATA_CAUTARE_MS) { lista, eroareScan ->
            cautare = false
            gasite = lista
            eroare = eroareScan
        }
    }

    // Permisiuni Bluetooth (și locație pe Android 11 sau mai vechi) necesare pentru scanare.
    val cereRezultat = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions(),
    ) { rezultate ->
        if (rezultate.values.all { it }) porneste()
        else eroare = "Fără permisiunea Bluetooth (și locație, pe Android 11 sau mai vechi), casele BLE nu pot fi căutate."
    }

    // Skips the permission dialog when DatecsBle.arePermisiuni already reports the permissions as
    // granted.
    fun cauta() = if (DatecsBle.arePermisiuni(context)) porneste() else cereRezultat.launch(DatecsBle.permisiuni())

    SectionLabel("Casă Datecs Bluetooth LE (BlueCash)", Modifier.padding(top = 14.dp))
    Text(
        "BlueCash 50 / 500 nu se împerechează din setările Android. Pornește casa, apoi caută-o de aici.",
        style = MaterialTheme.typography.bodySmall,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(bottom = 6.dp),
    )

    val salvat = config.fiscalBtDeviceName
    // The summary line appears only when the saved value is in the BLE encoding. A blank decoded
    // name falls back to a generic label, and a null address is shown as "?".
    if (DatecsBle.esteBle(salvat)) {
        val numeSalvat = DatecsBle.nume(salvat).ifBlank { "casă BLE" }
        Text(
            "Aleasă: $numeSalvat (${DatecsBle.adresa(salvat) ?: "?"})",
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.padding(bottom = 6.dp),
        )
    }

    // Stays disabled while cautare is true, so a second scan cannot start before the first
    // callback arrives.
    PosOutlinedButton(onClick = { cauta() }, enabled = !cautare) {
        Text(if (cautare) "Se caută… (8 s)" else "Caută case BLE")
    }

    eroare?.let {
        Text(
            it,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.error,
            modifier = Modifier.padding(top = 6.dp),
        )
    }

    gasite?.let { lista ->
        if (lista.isEmpty()) {
            Text(
                "Nu s-a găsit niciun dispozitiv BLE. Verifică dacă e pornită casa și dacă nu e conectată la alt telefon.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 6.dp),
            )
        }
        Column(Modifier.padding(top = 6.dp)) {
            for (gasit in lista) {
                // Encodes this device's address and name into the string that is stored when the
                // row is chosen.
                val selectie = DatecsBle.selectie(gasit.adresa, gasit.nume)
                Row(
                    Modifier.fillMaxWidth().padding(vertical = 2.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // The scanned address is uppercased before it is compared with the address
                    // decoded from the saved config. Clicking replaces fiscalBtDeviceName with the
                    // encoding computed above.
                    RadioButton(
                        selected = DatecsBle.adresa(config.fiscalBtDeviceName) ==
                            gasit.adresa.uppercase(),
                        onClick = { onChange { it.copy(fiscalBtDeviceName = selectie) } },
                    )
                    Column {
                        Text(
                            gasit.nume + if (gasit.datecs) "  · Datecs" else "",
                            style = MaterialTheme.typography.bodyLarge,
                        )
                        // The signal strength is printed as a raw dBm value, so numbers closer to
                        // zero mean a stronger signal.
                        Text(
                            "${gasit.adresa} · semnal ${gasit.semnal} dBm",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
        }
    }
}
