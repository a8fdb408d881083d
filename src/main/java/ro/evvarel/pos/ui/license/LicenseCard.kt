/*
 * Shows a licence's state as a settings card and offers two actions, checking the licence now and
 * moving it to another tablet, both handed to the caller through callbacks. All displayed data
 * comes from the LicenseUi value `stare`. The stage picks a status line and its colour, and the
 * optional details appear only when their fields are non-blank or positive. The only state the
 * card keeps is the `confirmare` flag, which stands between the move button and `onDezleaga`, so
 * releasing the licence always needs a confirmation dialog.
 */
package ro.evvarel.pos.ui.license

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ro.evvarel.pos.license.LicenseStage
import ro.evvarel.pos.license.LicenseUi
import ro.evvarel.pos.ui.common.RandButoane
import ro.evvarel.pos.ui.common.SectionLabel
import ro.evvarel.pos.ui.settings.SettingsCard

@Composable
fun LicenseCard(
    stare: LicenseUi,
    onVerifica: () -> Unit,
    onDezleaga: () -> Unit
) {
    // Held with remember, so it survives recomposition but not a configuration change, where the
    // open dialog would close.
    var confirmare by remember { mutableStateOf(false) }
    // Created once and shared by both date lines, so month names come out in Romanian, for example
    // "3 martie 2025", in the device's default time zone.
    val data = remember { SimpleDateFormat("d MMMM yyyy", Locale("ro", "RO")) }
    SettingsCard("Licență") {
        val stare2 = when (stare.faza) {
            LicenseStage.NEACTIVATA -> "Neactivată."
            LicenseStage.REVOCATA -> "Oprită pentru această tabletă."
            LicenseStage.EXPIRATA -> "Expirată."
            LicenseStage.GRATIE -> "Expirată, în perioadă de grație."
            LicenseStage.CEAS_SUSPECT -> "Necesită verificare online."
            // Only this stage shows the day count, interpolated as is from `zileRamase`.
            LicenseStage.EXPIRA_CURAND -> "Activă — expiră în ${stare.zileRamase} zile."
            LicenseStage.ACTIVA -> "Activă."
        }
        // Only a fully active licence or one close to expiry counts as fine, so the grace period
        // and every other stage are drawn in the error colour.
        val ok = stare.faza == LicenseStage.ACTIVA || stare.faza == LicenseStage.EXPIRA_CURAND
        Text(
            stare2,
            color = if (ok) MaterialTheme.colorScheme.onSurface else MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodyLarge
        )

        // The client name and licence type show together, and only when a client name is present.
        if (stare.client.isNotBlank()) {
            Text(stare.client, modifier = Modifier.padding(top = 2.dp),
                style = MaterialTheme.typography.bodyMedium)
            Text(
                "Licență ${stare.etichetaTip} · " +
                    if (stare.poateGestiune) "cu conectare la programul de gestiune"
                    else "fără conectare la gestiune — tableta lucrează cu catalogul ei",
                modifier = Modifier.padding(top = 2.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Expiry is in epoch milliseconds, and zero or a negative value means no date, so the line
        // is hidden.
        if (stare.expiraLaMs > 0) {
            Text("Valabilă până pe ${data.format(Date(stare.expiraLaMs))}.",
                modifier = Modifier.padding(top = 2.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
        }
        // Uses the same rule as the expiry line: a timestamp of zero or below hides it.
        if (stare.ultimaVerificare > 0) {
            Text("Ultima verificare la server: ${data.format(Date(stare.ultimaVerificare))}.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall)
        }
        // A null message hides the error text.
        stare.mesaj?.let {
            Text(
                it, modifier = Modifier.padding(top = 8.dp),
                color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodySmall
            )
        }

        SectionLabel("Cheie", Modifier.padding(top = 14.dp))
        Text(
            stare.cheie.ifBlank { "—" },
            style = MaterialTheme.typography.bodyLarge,
            fontFamily = FontFamily.Monospace
        )
        SectionLabel("Identitatea tabletei", Modifier.padding(top = 10.dp))
        // Long fingerprints are cut to 32 characters with an ellipsis, so a 40-character value
        // shows its first 32 plus "…", and an empty one shows "—".
        Text(
            stare.amprenta.take(32).ifBlank { "—" } +
                if (stare.amprenta.length > 32) "…" else "",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            fontFamily = FontFamily.Monospace
        )

        RandButoane(Modifier.padding(top = 14.dp)) {
            // Both buttons are disabled while `ocupat` is set or when no key is stored, so neither
            // callback can run without a key.
            Button(
                onClick = onVerifica,
                enabled = !stare.ocupat && stare.cheie.isNotBlank(),
                content = { Text("Verifică acum") }
            )
            OutlinedButton(
                onClick = { confirmare = true },
                enabled = !stare.ocupat && stare.cheie.isNotBlank(),
                content = { Text("Mută pe altă tabletă") }
            )
        }
        Text(
            "„Mută pe altă tabletă” eliberează licența de pe aceasta și o șterge de aici. " +
                "Folosește-l înainte să dai tableta la service sau la schimb — altfel slotul " +
                "rămâne ocupat și noua tabletă nu poate fi activată.",
            modifier = Modifier.padding(top = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
    }

    // Sits outside the card so it overlays the screen. Confirming first clears the flag and then
    // calls `onDezleaga`, while dismissing or cancelling only clears it.
    if (confirmare) {
        AlertDialog(
            onDismissRequest = { confirmare = false },
            title = { Text("Muți licența pe altă tabletă?") },
            text = {
                Text(
                    "Tableta va fi eliberată din dashboardul cloud, iar cheia va fi ștearsă de " +
                        "pe aceasta. Pe tableta nouă va trebui introdusă aceeași cheie."
                )
            },
            confirmButton = {
                TextButton(
                    onClick = { confirmare = false; onDezleaga() },
                    content = { Text("Eliberează") }
                )
            },
            dismissButton = {
                TextButton(onClick = { confirmare = false }, content = { Text("Anulează") })
            }
        )
    }
}
