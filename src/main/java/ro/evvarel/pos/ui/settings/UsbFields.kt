/*
 * Builds the USB part of the fiscal-device settings and maps a change of fiscal model onto fitting
 * port, receipt width, password and baud values. UsbFields reads attached devices from UsbAparate
 * into remembered state and shows an automatic row plus one radio row per device. It reports each
 * edit through onChange as a function from the old PosConfig to the new one, so the caller applies
 * it to its current config. cuAparat returns a changed copy of the config when the model switches.
 */
package ro.evvarel.pos.ui.settings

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
import ro.evvarel.pos.config.FiscalDevice
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.fiscal.FiscalTransport
import ro.evvarel.pos.fiscal.UsbAparate
import ro.evvarel.pos.ui.common.PosOutlinedButton
import ro.evvarel.pos.ui.common.RandButoane
import ro.evvarel.pos.ui.common.SectionLabel

// Alegerea aparatului fiscal legat prin USB si viteza portului serial.
@Composable
fun UsbFields(
    config: PosConfig,
    onChange: ((PosConfig) -> PosConfig) -> Unit,
) {
    val context = LocalContext.current
    // remember keeps one UsbAparate across recompositions instead of building a new one on each
    // redraw.
    val usb = remember { UsbAparate(context) }
    // The list is only reassigned by the two buttons below, and each assignment recomposes the
    // screen.
    var aparate by remember { mutableStateOf(usb.lista()) }

    // With an empty list no radio rows appear, and the permission button below is disabled.
    if (aparate.isEmpty()) {
        Text(
            "Niciun aparat USB legat la tabletă. Leagă casa cu cablul OTG, apoi apasă „Caută aparate”.",
            modifier = Modifier.padding(bottom = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    } else {
        SectionLabel("Aparate USB")
        Column(Modifier.padding(top = 6.dp, bottom = 8.dp)) {
            // Id gol: aplicatia foloseste primul aparat serial gasit.
            RandAparat(
                "Automat — primul aparat serial găsit",
                null,
                config.fiscalUsbDevice.isBlank(),
            ) {
                // Because the check above uses isBlank, a stored id of only spaces also marks this
                // automatic row as selected.
                onChange { it.copy(fiscalUsbDevice = "") }
            }
            for (a in aparate) {
                // Matching ignores letter case; a non-blank stored id that matches no listed
                // device leaves every row unselected.
                RandAparat(
                    a.eticheta,
                    if (a.arePermisiune) "acces permis" else "fără permisiune încă",
                    config.fiscalUsbDevice.equals(a.id, ignoreCase = true),
                ) {
                    onChange { it.copy(fiscalUsbDevice = a.id) }
                }
            }
        }
    }

    RandButoane {
        PosOutlinedButton(onClick = { aparate = usb.lista() }) {
            Text("Caută aparate")
        }
        PosOutlinedButton(
            onClick = {
                // Dupa raspunsul la cererea de permisiune lista se reciteste.
                usb.cerePermisiunea(config.fiscalUsbDevice) { aparate = usb.lista() }
            },
            enabled = aparate.isNotEmpty(),
        ) {
            Text("Cere permisiunea")
        }
    }

    // Text that is not an integer, including an empty field, keeps the previous baud; typing "96x"
    // over 9600 leaves 9600.
    TextRow(
        "Viteză (baud)",
        config.fiscalUsbBaud.toString(),
        true,
        "Contează doar la cablurile cu adaptor serial (FTDI). Casele cu USB propriu o ignoră. Trebuie să fie aceeași cu cea din meniul casei.",
    ) { v ->
        onChange { it.copy(fiscalUsbBaud = v.toIntOrNull() ?: it.fiscalUsbBaud) }
    }

    // Only one of these hints can appear, because each one checks a different value of
    // fiscalDevice.
    if (config.fiscalDevice == FiscalDevice.DAISY) {
        Text(
            "Daisy apare ca 0483:5740 (port serial STMicroelectronics). Pe Android nu trebuie niciun driver.",
            modifier = Modifier.padding(top = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    if (config.fiscalDevice == FiscalDevice.CUSTOM) {
        Text(
            "Custom apare ca 0DD4:20xx (port serial virtual Custom). Dacă nu răspunde pe USB, folosește legătura prin rețea, pe portul 9100.",
            modifier = Modifier.padding(top = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    if (config.fiscalDevice == FiscalDevice.PARTNER_EVO) {
        Text(
            "Partner EVO apare ca 0483:5750 (dispozitiv HID). Lasă câmpul gol: aplicația o găsește singură.",
            modifier = Modifier.padding(top = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
    if (config.fiscalDevice == FiscalDevice.DATECS) {
        Text(
            "Datecs apare de obicei ca FFF0:0100. Casa trebuie să fie în modul PC (tasta 6 din meniul de moduri), altfel nu răspunde deloc.",
            modifier = Modifier.padding(top = 4.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }
}

/**
 * One radio line; only the RadioButton takes the click, so tapping the title text selects nothing.
 */
@Composable
private fun RandAparat(
    titlu: String,
    detaliu: String?,
    selectat: Boolean,
    onClick: () -> Unit,
) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 2.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        RadioButton(selected = selectat, onClick = onClick)
        Column {
            Text(titlu, style = MaterialTheme.typography.bodyLarge)
            // The automatic row passes null and shows only its title.
            if (detaliu != null) {
                Text(
                    detaliu,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
        }
    }
}

// Schimba aparatul fiscal si muta portul, latimea bonului si parola
// operatorului pe valorile obisnuite ale noului model, daca erau cele
// implicite ale altui model.
fun PosConfig.cuAparat(aparat: FiscalDevice): PosConfig {
    // Choosing the model already set returns the config untouched, so none of the values below are
    // reset.
    if (aparat == fiscalDevice) return this
    // The current transport is kept if the new model supports it, otherwise its first one; with an
    // empty list the old transport stays.
    val transport = if (fiscalTransport in aparat.transporturi) {
        fiscalTransport
    } else {
        aparat.transporturi.firstOrNull() ?: fiscalTransport
    }
    return when (aparat) {
        // Each value is replaced only when it equals another model's usual value: port 8000
        // becomes 3999, but a custom 4000 stays.
        FiscalDevice.DATECS -> copy(
            fiscalDevice = aparat,
            fiscalTransport = transport,
            fiscalTcpPort = if (fiscalTcpPort == 8000) 3999 else fiscalTcpPort,
            fiscalPrintColumns = if (fiscalPrintColumns == 32) 42 else fiscalPrintColumns,
            fiscalOperatorPassword = if (fiscalOperatorPassword == "0000") "0001" else fiscalOperatorPassword,
        )
        // Only the port moves, from 3999 back to 8000; receipt width and password stay as they
        // are.
        FiscalDevice.TREMOL -> copy(
            fiscalDevice = aparat,
            fiscalTransport = transport,
            fiscalTcpPort = if (fiscalTcpPort == 3999) 8000 else fiscalTcpPort,
        )
        // TCP is set whatever the model's transport list holds; port 8000 or 3999 becomes 9292 and
        // width 32 or 42 becomes 48.
        FiscalDevice.ODERO -> copy(
            fiscalDevice = aparat,
            fiscalTransport = FiscalTransport.TCP,
            fiscalTcpPort = if (fiscalTcpPort == 8000 || fiscalTcpPort == 3999) 9292 else fiscalTcpPort,
            fiscalPrintColumns = if (fiscalPrintColumns == 32 || fiscalPrintColumns == 42) 48 else fiscalPrintColumns,
        )
        // When the transport is unsupported, this falls back to USB rather than to the first
        // listed transport.
        FiscalDevice.DAISY -> copy(
            fiscalDevice = aparat,
            fiscalTransport = if (fiscalTransport in aparat.transporturi) fiscalTransport else FiscalTransport.USB,
            fiscalPrintColumns = if (fiscalPrintColumns == 42 || fiscalPrintColumns == 48) 32 else fiscalPrintColumns,
            fiscalOperatorPassword = if (fiscalOperatorPassword == "0000" || fiscalOperatorPassword == "0001") "1" else fiscalOperatorPassword,
        )
        // Port 8888 is not in the set, so it is kept; baud 115200 becomes 19200.
        FiscalDevice.CUSTOM -> copy(
            fiscalDevice = aparat,
            fiscalTransport = if (fiscalTransport in aparat.transporturi) fiscalTransport else FiscalTransport.TCP,
            fiscalTcpPort = if (fiscalTcpPort in setOf(8000, 3999, 9292)) 9100 else fiscalTcpPort,
            fiscalUsbBaud = if (fiscalUsbBaud == 115200) 19200 else fiscalUsbBaud,
        )
        // Port 3999 is missing from the set because it is already the value this branch sets.
        FiscalDevice.PARTNER_FP -> copy(
            fiscalDevice = aparat,
            fiscalTransport = transport,
            fiscalTcpPort = if (fiscalTcpPort in setOf(8000, 8888, 9100, 9292)) 3999 else fiscalTcpPort,
            fiscalOperatorPassword = if (fiscalOperatorPassword == "0000") "0001" else fiscalOperatorPassword,
        )
        // Falls back to TCP; any of the four listed ports becomes 8888.
        FiscalDevice.PARTNER_EVO -> copy(
            fiscalDevice = aparat,
            fiscalTransport = if (fiscalTransport in aparat.transporturi) fiscalTransport else FiscalTransport.TCP,
            fiscalTcpPort = if (fiscalTcpPort in setOf(8000, 3999, 9100, 9292)) 8888 else fiscalTcpPort,
        )
        // Only the model changes here; transport, port and the other values keep their previous
        // settings.
        FiscalDevice.NONE -> copy(fiscalDevice = aparat)
    }
}
