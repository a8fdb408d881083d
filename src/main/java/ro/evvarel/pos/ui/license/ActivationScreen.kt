/*
 * Renders the license activation form from a LicenseUi snapshot and passes every user action back
 * through callbacks, never changing license state itself. The key and server address live in local
 * Compose state seeded from that snapshot. The title, explanation, error message, busy flag and
 * device fingerprint are read from the snapshot on each recomposition. titlu and explicatie choose
 * their texts by stage, and any stage without its own case falls into their else branches.
 */
package ro.evvarel.pos.ui.license

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.input.KeyboardCapitalization
import androidx.compose.ui.unit.dp
import ro.evvarel.pos.license.LicenseKey
import ro.evvarel.pos.license.LicenseStage
import ro.evvarel.pos.license.LicenseUi
import ro.evvarel.pos.ui.common.Logo1Click

/**
 * Ecranul de activare: cheie de licență, adresa serverului și verificare.
 * Acțiunile ajung la domeniu prin callback-uri.
 */
@Composable
fun ActivationScreen(
    stare: LicenseUi,
    onActiveaza: (cheie: String, serverUrl: String) -> Unit,
    onVerifica: () -> Unit,
    modifier: Modifier = Modifier,
    onVerificaCheie: (serverUrl: String) -> Unit = {},
) {
    // Seeded once from stare.cheie. Because remember has no key, a later snapshot with a different
    // key does not overwrite what was typed. The text survives recomposition but resets when the
    // screen leaves the composition.
    var cheie by remember { mutableStateOf(stare.cheie) }
    // Seeded the same way as the key. The address is still sent by both verify and activate while
    // the advanced section is collapsed and the field is hidden.
    var serverUrl by remember { mutableStateOf(stare.serverUrl) }
    // Starts collapsed each time the screen enters the composition.
    var arataAvansate by remember { mutableStateOf(false) }

    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.Center,
    ) {
        // Width is capped at 520dp so the form stays narrow on a wide tablet. Vertical scrolling
        // keeps the buttons reachable when the keyboard or the expanded section makes the content
        // taller than the screen.
        Column(
            modifier = Modifier
                .widthIn(max = 520.dp)
                .verticalScroll(rememberScrollState())
                .padding(32.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            Logo1Click(
                Modifier
                    .fillMaxWidth(0.6f)
                    .padding(bottom = 28.dp),
                useLightLogo = null,
            )
            // The headline depends only on the stage, via titlu.
            Text(
                text = titlu(stare.faza),
                style = MaterialTheme.typography.headlineSmall,
            )
            Text(
                text = explicatie(stare),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 8.dp, bottom = 24.dp),
            )

            // Each edit is passed through LicenseKey.formateazaPartial, and the field stores that
            // result, not the raw input, so typed, pasted or deleted text may be reshaped.
            // Character capitalization only hints the soft keyboard and does not alter pasted
            // text.
            OutlinedTextField(
                value = cheie,
                onValueChange = { cheie = LicenseKey.formateazaPartial(it) },
                label = { Text("Cheia licenței") },
                placeholder = { Text("POS-XXXXX-XXXXX-XXXXX-XXXXX") },
                singleLine = true,
                keyboardOptions = KeyboardOptions(capitalization = KeyboardCapitalization.Characters),
                modifier = Modifier.fillMaxWidth(),
            )

            // Shown only when the snapshot carries a message; a null message hides it without
            // reserving space.
            stare.mesaj?.let {
                Text(
                    text = it,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(top = 12.dp),
                )
            }

            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.SpaceBetween,
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 20.dp),
            ) {
                // Sends only the trimmed server address, not the typed key. With the default
                // callback a click has no effect. Like the other actions, it is disabled while
                // ocupat is true, so a second request cannot start while one runs.
                OutlinedButton(
                    onClick = { onVerificaCheie(serverUrl.trim()) },
                    enabled = !stare.ocupat,
                ) {
                    Text("Verifică cheia", maxLines = 1)
                }
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The spinner appears beside the buttons only while ocupat is true.
                    if (stare.ocupat) CircularProgressIndicator(modifier = Modifier.size(22.dp))
                    // Reverificarea are sens doar când există deja o cheie.
                    if (stare.cheie.isNotBlank()) {
                        // The condition tests the key stored in the snapshot, not the field text,
                        // so typing a key does not reveal this button.
                        TextButton(
                            onClick = onVerifica,
                            enabled = !stare.ocupat,
                        ) {
                            Text("Verifică din nou", maxLines = 1)
                        }
                    }
                    // Enabled only when not busy and LicenseKey.eCompleta accepts the untrimmed
                    // field text. The callback then receives both the key and the address trimmed.
                    Button(
                        onClick = { onActiveaza(cheie.trim(), serverUrl.trim()) },
                        enabled = !stare.ocupat && LicenseKey.eCompleta(cheie),
                    ) {
                        Text("Activează", maxLines = 1)
                    }
                }
            }

            // Fixed text, shown for every stage.
            Text(
                text = "Proba durează 30 de zile, pe o singură tabletă, cu toate " +
                    "funcțiile pornite. Se poate lua o singură dată pe dispozitiv.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.padding(top = 10.dp),
            )

            // Adresa serverului și amprenta tabletei, ascunse în spatele „Detalii tehnice".
            TextButton(
                onClick = { arataAvansate = !arataAvansate },
                modifier = Modifier.padding(top = 18.dp),
            ) {
                // The label flips on the same flag that shows the section below.
                Text(if (arataAvansate) "Ascunde detaliile" else "Detalii tehnice")
            }
            if (arataAvansate) {
                OutlinedTextField(
                    value = serverUrl,
                    onValueChange = { serverUrl = it },
                    label = { Text("Adresa serverului") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                )
                Text(
                    text = "Identitatea acestei tablete:",
                    style = MaterialTheme.typography.labelMedium,
                    modifier = Modifier.padding(top = 14.dp),
                )
                // A blank fingerprint shows a dash instead of an empty line; both "" and "   "
                // render as "—".
                Text(
                    text = stare.amprenta.ifBlank { "—" },
                    style = MaterialTheme.typography.bodySmall,
                    fontFamily = FontFamily.Monospace,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                )
                Text(
                    text = "Dictează-o furnizorului dacă activarea e refuzată — " +
                        "după ea se recunoaște tableta în panoul de licențe.",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(top = 6.dp),
                )
            }
        }
    }
}

/**
 * Maps the stage to the headline. REVOCATA, EXPIRATA and CEAS_SUSPECT get their own titles, and
 * every other stage gets the generic activation title.
 */
private fun titlu(faza: LicenseStage) = when (faza) {
    LicenseStage.REVOCATA -> "Licența nu mai e validă"
    LicenseStage.EXPIRATA -> "Licența a expirat"
    LicenseStage.CEAS_SUSPECT -> "Verificare necesară"
    else -> "Activează aplicația"
}

/**
 * Receives the whole LicenseUi but branches only on faza. Its three cases match the titlu cases
 * one to one, and its else text pairs with the generic title.
 */
private fun explicatie(ui: LicenseUi) = when (ui.faza) {
    LicenseStage.REVOCATA ->
        "Licența a fost oprită pentru această tabletă. Dacă e o greșeală, sună furnizorul."
    LicenseStage.EXPIRATA ->
        "Licența a expirat, iar perioada de grație s-a încheiat. Introdu o cheie nouă sau " +
            "contactează furnizorul pentru reînnoire."
    // This text tells the user to press "Verifică din nou". That button is rendered only when
    // stare.cheie is not blank.
    LicenseStage.CEAS_SUSPECT ->
        "Data tabletei a fost dată înapoi. Corectează-o din setările Android, apoi " +
            "apasă „Verifică din nou” cu internetul pornit."
    else ->
        "Introdu cheia primită la achiziție. Tableta se leagă de licență o singură dată " +
            "și funcționează apoi și fără internet."
}
