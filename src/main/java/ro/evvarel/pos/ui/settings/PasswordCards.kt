/*
 * Renders the settings card for two separate password protections, one for entering settings and
 * one for removing products from an open receipt, plus a recovery e-mail field. PasswordsCard
 * reads the current PosConfig and connects each protection to its own BlocParola through three
 * callbacks. Each callback hands onChange a copy-based transform, not a finished config.
 * BlocParola keeps the typed password, its confirmation, visibility, error and saved flag in local
 * Compose state. It reports outward only after validation passes, and it sends the result of
 * Parole.cripteaza instead of the typed text.
 */
package ro.evvarel.pos.ui.settings

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import kotlin.text.trim
import ro.evvarel.pos.config.Parole
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.ui.common.CampCuTastatura
import ro.evvarel.pos.ui.common.PosButton
import ro.evvarel.pos.ui.common.PosOutlinedButton
import ro.evvarel.pos.ui.common.RandButoane

/* --- Parole (cu switch: porneste doar cand exista hash — niciodata o parola goala) --- */

/** Parola la setarile aplicatiei si parola pentru stergerea unui produs dintr-un bon
 *  deschis. Cate o pereche parola + comutator fiecare: comutatorul ramane blocat pana
 *  se seteaza o parola, ca sa nu se poata activa o protectie ce n-are nicio cheie.
 *
 *  Parolele se salveaza ca hash. Cat timp recuperarea prin e-mail nu functioneaza,
 *  o parola uitata se rezolva doar prin reinstalare, care sterge si nomenclatorul. */
@Composable
fun PasswordsCard(config: PosConfig, onChange: ((PosConfig) -> PosConfig) -> Unit) {
    SettingsCard("Parole") {
        Text("Parolele se salvează criptat, nu în clar. Până când recuperarea prin " +
            "e-mail va fi funcțională, o parolă uitată se rezolvă doar prin reinstalarea " +
            "aplicației — care șterge și nomenclatorul local. Scrie-le undeva.",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(bottom = 16.dp))

        // Saving turns the protection on in the same copy, so the enabled flag and the new hash
        // reach onChange together. Clearing does the reverse and drops the flag along with the
        // hash, so these two paths never leave the flag on with a blank hash.
        BlocParola(
            titlu = "Parolă master",
            descriere = "Cere parola la intrarea în Setări. Fără ea, oricine ține tableta " +
                "poate schimba prețuri și cote de TVA.",
            activa = config.masterPasswordEnabled,
            hash = config.masterPasswordHash,
            onChimbaActiva = { a -> onChange { it.copy(masterPasswordEnabled = a) } },
            onSeteaza = { h ->
                onChange { it.copy(masterPasswordEnabled = true, masterPasswordHash = h) }
            },
            onSterge = {
                onChange { it.copy(masterPasswordEnabled = false, masterPasswordHash = "") }
            },
        )

        // E-mail-ul e in afara blocului de parola master.
        CampCuTastatura(value = config.masterRecoveryEmail,
            onValueChange = { v -> onChange { it.copy(masterRecoveryEmail = v.trim()) } },
            label = "E-mail pentru recuperare",
            modifier = Modifier.fillMaxWidth().padding(top = 14.dp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
            maxLength = 80)
        // The e-mail field above is trimmed at both ends on every keystroke and capped at 80
        // characters. It is only written into config, and nothing in this file sends or checks it.
        Text("Deocamdată doar se salvează. Recuperarea va trece prin serverul de " +
            "licențe, care știe deja ce tabletă e a cărui client — singurul care poate " +
            "dovedi că cererea vine de la proprietar, nu de la cine ține tableta în mână.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.padding(top = 6.dp))

        // This block has the same wiring as the master block but uses the delete fields. The two
        // BlocParola instances share no state, so typed values, errors and the saved message stay
        // separate.
        BlocParola(
            titlu = "Parolă ștergere produse",
            descriere = "Cere parola la scoaterea unui produs dintr-un bon deschis și la " +
                "golirea bonului întreg. Ambele scot produse înainte de încasare.",
            activa = config.deletePasswordEnabled,
            hash = config.deletePasswordHash,
            onChimbaActiva = { a -> onChange { it.copy(deletePasswordEnabled = a) } },
            onSeteaza = { h ->
                onChange { it.copy(deletePasswordEnabled = true, deletePasswordHash = h) }
            },
            onSterge = {
                onChange { it.copy(deletePasswordEnabled = false, deletePasswordHash = "") }
            },
            // Al doilea bloc e separat de primul prin spatiu, nu printr-o linie.
            modifier = Modifier.padding(top = 24.dp),
        )
    }
}

/** Un bloc „parolă + comutator", cu doua campuri de scris: parola si confirmarea ei.
 *
 *  [dejaSetata] spune daca EXISTA parola (hash), nu doar daca e [activa]. Diferenta
 *  conteaza: comutatorul poate sa porneasca abia dupa ce exista cu ce verifica, dar
 *  textul „seteaza o parola" trebuie sa dispara imediat ce a fost salvata. */
@Composable
private fun BlocParola(
    titlu: String,
    descriere: String,
    activa: Boolean,
    hash: String,
    onChimbaActiva: (Boolean) -> Unit,
    onSeteaza: (hash: String) -> Unit,
    onSterge: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // This state is remembered without keys, so typed text survives recomposition but is never
    // written into PosConfig. Only the value passed to onSeteaza leaves the block.
    var parola by remember { mutableStateOf("") }
    var confirmare by remember { mutableStateOf("") }
    // One flag drives the transformation of both fields and the icon, so showing the password also
    // shows the confirmation.
    var vizibila by remember { mutableStateOf(false) }
    // Null means no message. Only the save button's checks set it, and any edit to either field
    // clears it.
    var eroare by remember { mutableStateOf<String?>(null) }
    // This is true only right after a successful save. Editing either field or deleting the
    // password resets it, so the message does not stay over new input.
    var salvata by remember { mutableStateOf(false) }
    // A blank hash, such as the one onSterge writes, counts as no password. This flag selects the
    // labels, the hint and the delete button, independently of activa.
    val dejaSetata = hash.isNotBlank()

    Column(modifier) {
        // SwitchRow receives dejaSetata alongside activa, so it gets both whether the protection
        // is on and whether a hash exists.
        SwitchRow(titlu, descriere, activa, dejaSetata, onChimbaActiva)

        if (!dejaSetata) {
            Text("Setează o parolă mai jos, apoi pornește comutatorul.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.padding(top = 4.dp))
        }

        Row(Modifier.fillMaxWidth().padding(top = 12.dp)) {
            CampCuTastatura(value = parola,
                onValueChange = { parola = it; eroare = null; salvata = false },
                label = if (dejaSetata) "Parolă nouă" else "Parolă",
                modifier = Modifier.weight(1f),
                visualTransformation = if (vizibila) VisualTransformation.None
                                       else PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))
            IconButton(onClick = { vizibila = !vizibila }, modifier = Modifier.padding(top = 8.dp)) {
                Icon(if (vizibila) Icons.Default.VisibilityOff else Icons.Default.Visibility,
                    contentDescription = if (vizibila) "Ascunde parola" else "Arată parola")
            }
        }
        CampCuTastatura(value = confirmare,
            onValueChange = { confirmare = it; eroare = null; salvata = false },
            label = "Confirmă parola",
            modifier = Modifier.fillMaxWidth().padding(top = 8.dp),
            visualTransformation = if (vizibila) VisualTransformation.None
                                   else PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password))

        eroare?.let {
            Text(it, color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 6.dp))
        }
        if (salvata) {
            Text("Parolă salvată.", color = MaterialTheme.colorScheme.primary,
                style = MaterialTheme.typography.bodySmall, modifier = Modifier.padding(top = 6.dp))
        }

        RandButoane(modifier = Modifier.padding(top = 12.dp)) {
            // The button is disabled while the password is empty, so the checks below never see a
            // zero-length entry. An empty confirmation still reaches them and fails the match
            // check.
            PosButton(
                enabled = parola.isNotEmpty(),
                onClick = {
                    when {
                        // Length is checked before the match. For example, "abc" with "abd" shows
                        // the length error, while "abcd" with "abce" shows the mismatch error.
                        parola.length < 4 ->
                            eroare = "Parola trebuie să aibă cel puțin 4 caractere."
                        parola != confirmare ->
                            eroare = "Cele două parole nu se potrivesc."
                        else -> {
                            // Only the output of Parole.cripteaza is passed up. Both fields are
                            // then wiped of the plain text, and salvata shows the saved message
                            // until the next edit.
                            onSeteaza(Parole.cripteaza(parola))
                            parola = ""; confirmare = ""; eroare = null; salvata = true
                        }
                    }
                },
            ) { Text(if (dejaSetata) "Schimbă parola" else "Salvează parola") }

            // Delete is offered only when a hash exists. It calls onSterge, which in PasswordsCard
            // blanks the hash and turns the flag off, and then it resets all local fields.
            if (dejaSetata) {
                PosOutlinedButton(onClick = {
                    // Stergerea parolei opreste si comutatorul: o protectie fara
                    // cheie e exact ce nu trebuie sa ramana aprinsa.
                    onSterge(); parola = ""; confirmare = ""; eroare = null; salvata = false
                }) { Text("Șterge parola") }
            }
        }
    }
}
