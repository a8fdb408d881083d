/*
 * Settings cards for printing: printers, departments, category and product routing, the bill note,
 * and ticket text sizes. None keeps the configuration itself. Each change builds a new
 * ConfigTiparire with copy from the cfg of the current composition and passes it to onCfg, so the
 * caller must store it and recompose with the result. Only form inputs, the logo work flag and the
 * crop state live locally.
 */
package ro.evvarel.pos.ui.settings

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.data.Category
import ro.evvarel.pos.data.Product
import ro.evvarel.pos.tiparire.ConfigTiparire
import ro.evvarel.pos.tiparire.Departament
import ro.evvarel.pos.tiparire.Imprimanta
import ro.evvarel.pos.tiparire.LatimeHartie
import ro.evvarel.pos.tiparire.Legatura
import ro.evvarel.pos.tiparire.MarimeText
import ro.evvarel.pos.ui.common.PosButton
import ro.evvarel.pos.ui.common.PosOutlinedButton
import ro.evvarel.pos.ui.common.RandButoane
import ro.evvarel.pos.ui.common.SelectField

/** Imprimantele: lista, adăugarea uneia de rețea, proba de tipărire și ștergerea. */
@Composable
fun CardImprimante(cfg: ConfigTiparire, onCfg: (ConfigTiparire) -> Unit, onTest: (Imprimanta) -> Unit) {
    // The form fields use plain remember, so typed values are lost on a configuration change.
    var nume by remember { mutableStateOf("") }
    var adresa by remember { mutableStateOf("") }
    // Held as text for the field and parsed only when a printer is added.
    var port by remember { mutableStateOf(Imprimanta.PORT_IMPLICIT.toString()) }
    var latime by remember { mutableStateOf(LatimeHartie.MM80) }
    SettingsCard("Imprimante") {
        cfg.imprimante.forEach { imp ->
            Text("${imp.nume} · ${imp.descriere}", modifier = Modifier.padding(top = 8.dp))
            RandButoane {
                PosOutlinedButton({ onTest(imp) }) { Text("Probă ${imp.nume}") }
                // List minus removes the first printer equal to imp.
                PosOutlinedButton({ onCfg(cfg.copy(imprimante = cfg.imprimante - imp)) }) { Text("Șterge ${imp.nume}") }
            }
        }
        TextRow("Nume imprimantă", nume) { nume = it }
        // Trimmed on every keystroke, so spaces never get into the address.
        TextRow("Adresa IP", adresa) { adresa = it.trim() }
        TextRow("Port", port, numericOnly = true) { port = it }
        SelectField("Hârtie", latime, LatimeHartie.entries, { it.titlu }, Modifier.fillMaxWidth()) { latime = it }
        // A port of "abc" or an empty port falls back to PORT_IMPLICIT; the name is trimmed here,
        // and the address already is.
        PosButton({
            val noua = Imprimanta(nume = nume.trim(), legatura = Legatura.RETEA, adresa = adresa,
                port = port.toIntOrNull() ?: Imprimanta.PORT_IMPLICIT, latime = latime)
            onCfg(cfg.copy(imprimante = cfg.imprimante + noua))
            // Only the name and address are cleared; the port and paper width stay for the next
            // printer.
            nume = ""; adresa = ""
        }, Modifier.padding(top = 8.dp), enabled = nume.isNotBlank() && adresa.isNotBlank()) { Text("Adaugă imprimanta") }
    }
}

/** Departamentele (bucătărie, bar…): imprimanta fiecăruia, adăugare și ștergere. */
@Composable
fun CardDepartamente(cfg: ConfigTiparire, onCfg: (ConfigTiparire) -> Unit) {
    var nume by remember { mutableStateOf("") }
    // The leading null is the no-printer choice.
    val optiuni = listOf<Imprimanta?>(null) + cfg.imprimante
    SettingsCard("Departamente") {
        // Choosing a printer rewrites only the department with the same id; choosing null clears
        // its printer.
        cfg.departamente.forEach { d ->
            SelectField(d.nume, cfg.imprimanta(d.imprimantaId), optiuni, { it?.nume ?: "Fără imprimantă" },
                Modifier.fillMaxWidth().padding(top = 8.dp)) { imp ->
                onCfg(cfg.copy(departamente = cfg.departamente.map { if (it.id == d.id) it.copy(imprimantaId = imp?.id) else it }))
            }
            // Removes the first department equal to d.
            PosOutlinedButton({ onCfg(cfg.copy(departamente = cfg.departamente - d)) }) { Text("Șterge ${d.nume}") }
        }
        TextRow("Departament nou", nume) { nume = it }
        // Adds a department with the trimmed name and clears the field; the button is disabled
        // while the name is blank.
        PosButton({ onCfg(cfg.copy(departamente = cfg.departamente + Departament(nume = nume.trim()))); nume = "" },
            Modifier.padding(top = 8.dp), enabled = nume.isNotBlank()) { Text("Adaugă departamentul") }
    }
}

/** Unde pleacă fiecare categorie: departamentul ei, sau cel implicit. */
@Composable
fun CardCategorii(cfg: ConfigTiparire, onCfg: (ConfigTiparire) -> Unit, categorii: List<Category>) {
    // Null stands for no department; in the category rows it is shown as Implicit.
    val optiuni = listOf<Departament?>(null) + cfg.departamente
    SettingsCard("Categorii pe departamente") {
        SelectField("Departamentul implicit", cfg.departament(cfg.departamentImplicit), optiuni, { it?.nume ?: "Niciunul" },
            Modifier.fillMaxWidth()) { d -> onCfg(cfg.copy(departamentImplicit = d?.id)) }
        // Choosing a department for category c stores c.id mapped to that department's id;
        // choosing Implicit removes c.id from the map.
        categorii.forEach { c ->
            SelectField(c.name, cfg.departament(cfg.categorii[c.id]), optiuni, { it?.nume ?: "Implicit" },
                Modifier.fillMaxWidth().padding(top = 8.dp)) { d ->
                onCfg(cfg.copy(categorii = if (d == null) cfg.categorii - c.id else cfg.categorii + (c.id to d.id)))
            }
        }
    }
}

/** Excepțiile: produse trimise la alt departament decât al categoriei lor. */
@Composable
fun CardExceptii(cfg: ConfigTiparire, onCfg: (ConfigTiparire) -> Unit, produse: List<Product>) {
    var cautare by remember { mutableStateOf("") }
    val optiuni = listOf<Departament?>(null) + cfg.departamente
    SettingsCard("Excepții pe produse") {
        TextRow("Caută produs", cautare) { cautare = it }
        // Lists products that already have an exception, plus those whose name contains the search
        // text ignoring case when the search is not blank. At most 50 are shown, in catalog order;
        // an empty search shows only the exceptions.
        val alese = produse.filter { it.id in cfg.produse || (cautare.isNotBlank() && it.name.contains(cautare, ignoreCase = true)) }.take(50)
        // Choosing null removes the product's entry from the map; any other choice stores the
        // department's id for the product.
        alese.forEach { p ->
            SelectField(p.name, cfg.departament(cfg.produse[p.id]), optiuni, { it?.nume ?: "Ca în categorie" },
                Modifier.fillMaxWidth().padding(top = 8.dp)) { d ->
                onCfg(cfg.copy(produse = if (d == null) cfg.produse - p.id else cfg.produse + (p.id to d.id)))
            }
        }
    }
}

/** Nota de plată: imprimanta ei, tipărirea la cerere, logo-ul cu marginile tăiate. */
@Composable
fun CardNota(cfg: ConfigTiparire, onCfg: (ConfigTiparire) -> Unit, config: PosConfig, onChange: ((PosConfig) -> PosConfig) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // True while a logo import runs; it disables the Alege logo button meanwhile.
    val lucreaza = remember { mutableStateOf(false) }
    // Reset to cfg.logoTaiere whenever the logo file changes.
    val taiere = remember(cfg.logoNota) { mutableStateOf(cfg.logoTaiere) }
    // A cancelled pick gives a null uri, and nothing happens.
    val alege = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri: Uri? ->
        if (uri != null) {
            lucreaza.value = true
            // Runs in the composition's scope, which is cancelled if the card leaves the
            // composition.
            scope.launch { importLogoAndApply(onCfg, cfg, context, uri, lucreaza) }
        }
    }
    SettingsCard("Nota de plată") {
        SelectField("Imprimanta notei", cfg.imprimanta(cfg.imprimantaNota), listOf<Imprimanta?>(null) + cfg.imprimante,
            { it?.nume ?: "Niciuna" }, Modifier.fillMaxWidth()) { imp -> onCfg(cfg.copy(imprimantaNota = imp?.id)) }
        SwitchRow("Nota doar la cerere", checked = cfg.notaLaCerere) { onCfg(cfg.copy(notaLaCerere = it)) }
        // The tip flag lives in PosConfig, so it goes through onChange as a transform instead of
        // onCfg.
        SwitchRow("Bacșiș pe notă", checked = config.bacsisActiv) { v -> onChange { it.copy(bacsisActiv = v) } }
        RandButoane {
            PosOutlinedButton({ alege.launch("image/*") }, enabled = !lucreaza.value) { Text("Alege logo") }
            if (cfg.logoNota != null) {
                // Crops using the current taiere state.
                PosOutlinedButton({ scope.launch { applyMargins(onCfg, cfg, context, taiere) } }) { Text("Taie marginile albe") }
                PosOutlinedButton({ onCfg(cfg.copy(logoNota = null)) }) { Text("Fără logo") }
            }
        }
        // The grayscale switch and the preview exist only while a logo is set; when no bitmap
        // loads, no preview is shown.
        cfg.logoNota?.let { nume ->
            SwitchRow("Logo în nuanțe de gri", checked = cfg.logoNuante) { onCfg(cfg.copy(logoNuante = it)) }
            loadLogoBitmap(context, nume, cfg, taiere)?.let { Image(it, contentDescription = "Logo", Modifier.padding(top = 8.dp)) }
        }
    }
}

/** Aspectul biletelor și al notei: mărimea textelor. */
@Composable
fun CardAspectBilet(cfg: ConfigTiparire, onCfg: (ConfigTiparire) -> Unit) {
    // A local helper: schimba builds the changed config from the chosen size, and the result goes
    // to onCfg.
    @Composable
    fun Marime(eticheta: String, valoare: MarimeText, schimba: (MarimeText) -> ConfigTiparire) =
        SelectField(eticheta, valoare, MarimeText.entries, { it.titlu }, Modifier.fillMaxWidth().padding(top = 8.dp)) { onCfg(schimba(it)) }
    SettingsCard("Aspectul biletelor") {
        Text("Bilete de bucătărie și bar", style = MaterialTheme.typography.labelLarge)
        // Ticket sizes and note sizes are separate fields, each set from the same list of
        // MarimeText values.
        Marime("Produse", cfg.marimeProduse) { cfg.copy(marimeProduse = it) }
        Marime("Observații", cfg.marimeObservatii) { cfg.copy(marimeObservatii = it) }
        Text("Nota de plată", style = MaterialTheme.typography.labelLarge, modifier = Modifier.padding(top = 8.dp))
        Marime("Produse pe notă", cfg.notaMarimeProduse) { cfg.copy(notaMarimeProduse = it) }
        Marime("Total", cfg.notaMarimeTotal) { cfg.copy(notaMarimeTotal = it) }
        Marime("Bacșiș", cfg.notaMarimeBacsis) { cfg.copy(notaMarimeBacsis = it) }
    }
}
