/*
 * Runs an in-app update check and install as a small state machine held in one remembered
 * StareActualizare value. A check sets Verifica, then Disponibila, LaZi or Eroare. A download goes
 * through Descarca with a progress fraction, then Descarcata once the file has been passed to
 * Actualizari.instaleaza. Both the status text and the single action button are chosen from the
 * current state, so each assignment to stare redraws the card.
 */
package ro.evvarel.pos.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.launch
import ro.evvarel.pos.ui.common.PosButton
import ro.evvarel.pos.ui.common.PosOutlinedButton
import ro.evvarel.pos.update.Actualizari

/** Cardul de actualizare OTA: verifică ultima versiune, descarcă APK-ul și îl lansează pentru înlocuire. */
@Composable
fun ActualizareCard() {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val stare = remember { mutableStateOf<StareActualizare>(StareActualizare.Nimic) }
    // Remembered, so the installed code is read once while the card stays in composition, and
    // every check compares against this cached value.
    val codInstalat = remember { Actualizari.codInstalat(context) }

    fun verifica() {
        stare.value = StareActualizare.Verifica
        scope.launch {
            val rezultat = try {
                val v = Actualizari.ultima()
                // Only a remote cod strictly greater than the installed one offers an update; with
                // installed 41 and remote 41 the card shows LaZi.
                if (v.cod > codInstalat) StareActualizare.Disponibila(v) else StareActualizare.LaZi(v.versiune)
            } catch (e: Throwable) {
                StareActualizare.Eroare(e.message ?: "Nu am putut verifica. Verifică internetul.")
            }
            stare.value = rezultat
        }
    }

    fun descarca(v: Actualizari.Versiune) {
        stare.value = StareActualizare.Descarca(v, 0f)
        scope.launch {
            // Each progress callback replaces the state with a fresh Descarca, which is what moves
            // the bar. On success, a false result from instaleaza sets cerePermisiune, and the
            // card then asks for the unknown-sources permission instead of confirmation.
            val rezultat = runCatching {
                Actualizari.descarca(context, v) { progres ->
                    stare.value = StareActualizare.Descarca(v, progres)
                }
            }.fold(
                onSuccess = { apk ->
                    val instalata = Actualizari.instaleaza(context, apk)
                    StareActualizare.Descarcata(v, apk, cerePermisiune = !instalata)
                },
                onFailure = { e -> StareActualizare.Eroare(e.message ?: "Descărcarea a eșuat.") },
            )
            stare.value = rezultat
        }
    }

    SettingsCard("Actualizări") {
        val s = stare.value
        // ocupat only affects the check button, which appears in the else branch that covers
        // Nimic, Verifica, LaZi, Eroare and Descarca.
        val ocupat = s is StareActualizare.Verifica || s is StareActualizare.Descarca
        when (s) {
            StareActualizare.Nimic, StareActualizare.Verifica -> Text(
                if (s == StareActualizare.Verifica) "Caut ultima versiune…"
                else "Verifică dacă a apărut o versiune nouă a aplicației.",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
            is StareActualizare.LaZi -> Text(
                "Ai ultima versiune (${s.versiune}).",
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.SemiBold,
            )
            is StareActualizare.Disponibila -> DetaliiVersiune(s.v)
            is StareActualizare.Descarca -> Column {
                // The progress is shown as a fraction of one, and toInt truncates it, so 0.374
                // displays as 37%.
                Text("Descarc versiunea ${s.v.versiune}… ${(s.progres * 100).toInt()}%")
                LinearProgressIndicator(progress = { s.progres }, Modifier.fillMaxWidth().padding(top = 8.dp))
            }
            is StareActualizare.Descarcata -> Text(
                if (s.cerePermisiune)
                    "Android cere mai întâi permisiunea „Instalează aplicații necunoscute” pentru 1ClickPOS. " +
                        "Activeaz-o în ecranul deschis, revino aici și apasă „Instalează”."
                else "Versiunea ${s.v.versiune} s-a descărcat. Confirmă instalarea în fereastra Android.",
                style = MaterialTheme.typography.bodyMedium,
            )
            is StareActualizare.Eroare -> Text(
                s.mesaj,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        Column(Modifier.padding(top = 12.dp)) {
            // Binding the state to curent lets the click lambdas use the smart-cast version and
            // apk captured at composition.
            when (val curent = stare.value) {
                is StareActualizare.Disponibila -> PosButton(onClick = { descarca(curent.v) }) {
                    Text("Descarcă și instalează ${curent.v.versiune}")
                }
                is StareActualizare.Descarcata -> PosButton(
                    onClick = {
                        if (Actualizari.instaleaza(context, curent.apk)) stare.value = curent.copy(cerePermisiune = false)
                    },
                ) { Text("Instalează") }
                else -> PosOutlinedButton(onClick = { verifica() }, enabled = !ocupat) { Text("Verifică actualizări") }
            }
        }
        Text(
            "Aplicația instalată se păstrează cu toate setările și produsele; se înlocuiește doar programul.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(top = 8.dp),
        )
    }
}

@Composable
private fun DetaliiVersiune(v: Actualizari.Versiune) {
    Column {
        Text("A apărut versiunea ${v.versiune}.", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.SemiBold)
        // The size is divided by 1048576, so 15728640 becomes "15 MB", and the date is cut to its
        // first ten characters. If both are null, the joined string is empty and the row is hidden
        // below.
        val meta = listOfNotNull(
            v.marime?.let { "%.0f MB".format(it / 1048576.0) },
            v.data?.take(10),
        ).joinToString(" · ")
        if (meta.isNotBlank()) {
            Text(meta, style = MaterialTheme.typography.bodySmall, color = MaterialTheme.colorScheme.onSurfaceVariant)
        }
        // The notes paragraph is shown only when the version carries notes.
        v.note?.let {
            Text(it, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.padding(top = 6.dp))
        }
    }
}
