/*
 * Gathers app, tablet, register and license details into one ordered list of label/value pairs,
 * draws that list as rows, and copies the same list to the clipboard as plain text. DespreCard
 * reads the package info and the device fingerprint once, observes license state from
 * LicenseViewModel, and fills the list. Entries labelled "SEPARATOR" carry a section title instead
 * of a value. RandInfo draws one row, stareLicenta turns the license state into one line, and
 * textPentruSuport formats the list for support, so a row added to the list appears both on screen
 * and in the copied text.
 */
package ro.evvarel.pos.ui.settings

import android.os.Build
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import ro.evvarel.pos.config.CatalogSource
import ro.evvarel.pos.config.FiscalDevice
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.data.Product
import ro.evvarel.pos.license.DeviceKey
import ro.evvarel.pos.license.LicenseStage
import ro.evvarel.pos.license.LicenseUi
import ro.evvarel.pos.license.LicenseViewModel
import ro.evvarel.pos.ui.common.PosOutlinedButton
import ro.evvarel.pos.ui.common.SectionLabel

/**
 * „Despre”: versiunea aplicației (versionName și versionCode), datele tabletei, ale casei și ale
 * licenței, pentru suport.
 *
 * „Amprentă dispozitiv” e valoarea dată de `DeviceKey.fingerprint()`; rândul apare doar dacă nu e goală.
 *
 * Butonul „Copiază datele pentru suport” pune pe clipboard tot ce e în card, ca text simplu.
 */
@Composable
fun DespreCard(
    config: PosConfig,
    produse: List<Product>,
    numarCategorii: Int,
    licenta: LicenseViewModel = viewModel(),
) {
    // The license state is collected with lifecycle awareness, so the card recomposes whenever the
    // view model publishes a new state.
    val stare by licenta.stare.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val clipboard = LocalClipboardManager.current
    val configuratie = LocalConfiguration.current
    val densitate = LocalDensity.current.density
    // Remembered for this composition and only ever set to true here, so the button keeps saying
    // "Copiat" after the first tap until the card leaves composition.
    var copiat by remember { mutableStateOf(false) }

    // Pachetul se citește o singură dată: versiunea nu se schimbă cât rulează aplicația.
    val pachet = remember {
        // runCatching turns a failed lookup into null, and each value derived from pachet below
        // then falls back to a placeholder such as "necunoscută", 0 or "—".
        runCatching { context.packageManager.getPackageInfo(context.packageName, 0) }.getOrNull()
    }
    val versiune = pachet?.versionName ?: "necunoscută"
    val build = pachet?.let {
        // longVersionCode exists only from API 28 (P). Older devices widen the deprecated int
        // versionCode to Long, so build has the same type on every version.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) it.longVersionCode else @Suppress("DEPRECATION") it.versionCode.toLong()
    } ?: 0L
    val instalare = pachet?.let {
        // The pattern writes the full month name in Romanian, because of the ro-RO locale,
        // followed by the time on a 24-hour clock.
        SimpleDateFormat("d MMMM yyyy, HH:mm", Locale("ro", "RO")).format(Date(it.lastUpdateTime))
    } ?: "—"
    // If the fingerprint call throws, the value is an empty string and the "Amprentă dispozitiv"
    // row is skipped below.
    val amprenta = remember { runCatching { DeviceKey.fingerprint() }.getOrDefault("") }

    // Rândurile de identitate + licență, ca perechi ordonate: aceleași care se văd pe ecran sunt
    // exact cele care pleacă la suport prin buton.
    val rânduri = buildList {
        add("Versiune" to "$versiune (cod $build)")
        add("Instalată la" to instalare)
        add("Pachet" to context.packageName)
        // "SEPARATOR" is a marker label: both the rendering loop and textPentruSuport treat its
        // value as a section title, so a real row must never use this label.
        add("SEPARATOR" to "Tableta")
        add("Model" to "${Build.MANUFACTURER} ${Build.MODEL}")
        add("Android" to "${Build.VERSION.RELEASE} (API ${Build.VERSION.SDK_INT})")
        // Density is printed with one decimal in the default locale, for example 2.625 becomes
        // "2.6".
        add("Ecran" to "${configuratie.screenWidthDp} × ${configuratie.screenHeightDp} dp · densitate ${"%.1f".format(densitate)}x")
        if (amprenta.isNotBlank()) add("Amprentă dispozitiv" to amprenta)

        add("SEPARATOR" to "Casa")
        // Uses the name from the API settings when it is filled, otherwise the locally configured
        // name; the store row below follows the same rule.
        add("Numele casei" to config.api.registerName.ifBlank { config.registerName })
        add("Magazin" to config.api.store.ifBlank { config.storeName })
        add("Nomenclator" to when (config.catalogSource) {
            // An empty base URL is shown as "server necompletat" rather than as an empty value.
            CatalogSource.SERVER -> "din gestiune · ${config.api.baseUrl.ifBlank { "server necompletat" }}"
            CatalogSource.LOCAL -> "catalog propriu, pe tabletă"
        })
        add("Catalog" to "${produse.size} produse · $numarCategorii categorii")
        // The company row appears only for a server catalog with a positive company id; an id of
        // zero leaves it out.
        if (config.catalogSource == CatalogSource.SERVER && config.api.idFirma > 0) {
            add("Firmă în gestiune" to "${config.api.numeFirma} (id ${config.api.idFirma})")
        }
        add("Casă de marcat" to when (config.fiscalDevice) {
            FiscalDevice.NONE -> "fără"
            // This when is used as an expression, so it must cover every FiscalDevice value, and a
            // new device needs a branch here. Every branch except NONE and ODERO shows the
            // transport title; ODERO shows the TCP host instead.
            FiscalDevice.TREMOL -> "Tremol · ${config.fiscalTransport.title}"
            FiscalDevice.DATECS -> "Datecs · ${config.fiscalTransport.title}"
            FiscalDevice.ODERO -> "Beko / OderoPOS · ${config.fiscalTcpHost.ifBlank { "fără adresă" }}"
            FiscalDevice.DAISY -> "Daisy · ${config.fiscalTransport.title}"
            FiscalDevice.CUSTOM -> "Custom · ${config.fiscalTransport.title}"
            FiscalDevice.PARTNER_FP -> "Partner FP · ${config.fiscalTransport.title}"
            FiscalDevice.PARTNER_EVO -> "Partner EVO · ${config.fiscalTransport.title}"
        })
        // Shows the number of operators, or "niciunul" when the list is empty.
        add("Operatori" to if (config.operatori.isEmpty()) "niciunul" else "${config.operatori.size}")

        add("SEPARATOR" to "Licență")
        add("Licențiată către" to stare.client.ifBlank { "neactivată" })
        add("Tip" to "${stare.etichetaTip} · ${if (stare.poateGestiune) "cu conectare la programul de gestiune" else "doar catalog propriu pe tabletă"}")
        // Left out entirely when there is no key, rather than shown as an empty row.
        if (stare.cheie.isNotBlank()) add("Cheie" to stare.cheie)
        add("Stare" to stareLicenta(stare))
    }

    SettingsCard(title = null) {
        // Secțiunile (SEPARATOR) devin titluri cu linie.
        rânduri.forEach { (eticheta, valoare) ->
            if (eticheta == "SEPARATOR") {
                HorizontalDivider(Modifier.padding(top = 10.dp, bottom = 6.dp))
                SectionLabel(valoare, Modifier.padding(bottom = 4.dp))
            } else {
                RandInfo(eticheta, valoare)
            }
        }
        HorizontalDivider(Modifier.padding(vertical = 12.dp))
        // The same rânduri list that was drawn above is formatted by textPentruSuport and placed
        // on the clipboard, and then the label switches to "Copiat".
        PosOutlinedButton(
            onClick = {
                clipboard.setText(AnnotatedString(textPentruSuport(rânduri)))
                copiat = true
            },
            modifier = Modifier.fillMaxWidth(),
        ) { Text(if (copiat) "Copiat" else "Copiază datele pentru suport") }
        Text(
            text = "Butonul copiază tot ce e mai sus, ca text. Lipește-l în mesajul către suport în loc să dictezi amprenta dispozitivului la telefon.",
            modifier = Modifier.padding(top = 8.dp),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
    }
}

/**
 * Draws one label/value row, with the label taking 38% of the width and the value 62% after a 16
 * dp gap, so long values wrap within their own column. Monospace is chosen by matching the exact
 * label "Amprentă dispozitiv", so renaming that label in DespreCard also drops the monospace font.
 */
@Composable
private fun RandInfo(eticheta: String, valoare: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 5.dp),
        horizontalArrangement = Arrangement.spacedBy(16.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Text(
            eticheta,
            modifier = Modifier.weight(0.38f),
            style = MaterialTheme.typography.bodyMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Column(Modifier.weight(0.62f)) {
            Text(
                valoare,
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Medium,
                fontFamily = if (eticheta == "Amprentă dispozitiv") FontFamily.Monospace else null,
            )
        }
    }
}

/** Starea licenței pe un singur rând. */
private fun stareLicenta(licenta: LicenseUi): String {
    // The expiry date is formatted only when expiraLaMs is positive; otherwise data stays null.
    val data = if (licenta.expiraLaMs > 0L) {
        SimpleDateFormat("d MMMM yyyy", Locale("ro", "RO")).format(Date(licenta.expiraLaMs))
    } else null
    // Exhaustive over LicenseStage, so each stage maps to exactly one phrase, and a new stage must
    // be added here.
    return when (licenta.faza) {
        LicenseStage.NEACTIVATA -> "neactivată"
        LicenseStage.ACTIVA -> "activă până la $data"
        // Combines the remaining day count from the state with the formatted expiry date.
        LicenseStage.EXPIRA_CURAND -> "activă · expiră în ${licenta.zileRamase} zile ($data)"
        LicenseStage.GRATIE -> "expirată la $data · perioadă de grație"
        LicenseStage.EXPIRATA -> "expirată la $data"
        LicenseStage.REVOCATA -> "revocată sau legată de altă tabletă"
        LicenseStage.CEAS_SUSPECT -> "activă până la $data · ceasul tabletei e dat înapoi"
    }
}

/**
 * Textul pus pe clipboard: un antet, apoi aceleași rânduri ca pe ecran; secțiunile apar ca „[titlu]”.
 */
private fun textPentruSuport(randuri: List<Pair<String, String>>): String = buildString {
    // The header line comes first, followed by each row in the same order as on screen.
    appendLine("1ClickPOS — date pentru suport")
    randuri.forEach { (eticheta, valoare) ->
        if (eticheta == "SEPARATOR") {
            // A blank line before each bracketed section title separates the sections in the
            // pasted text, for example an empty line and then "[Tableta]".
            appendLine()
            appendLine("[$valoare]")
        } else {
            // Each ordinary row becomes "label: value" on its own line.
            appendLine("$eticheta: $valoare")
        }
    }
}
