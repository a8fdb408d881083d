package ro.evvarel.pos.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExposedDropdownMenuBox
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.MenuAnchorType
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import ro.evvarel.pos.LoginSedonaState
import ro.evvarel.pos.config.OperatorPos
import ro.evvarel.pos.net.OperatorSedona

/**
 * Ecranul de blocare / identificare operator.
 *
 * - [operatori] operatorii locali; dacă [sedonaOperators] nu e goală, lista
 *   ei îi înlocuiește;
 * - MASTER apare în listă doar dacă [withMaster].
 *
 * Parola se cere pentru operatorii din programul de facturare, pentru
 * operatorii locali cu parolă și pentru MASTER când [masterEnabled].
 * Validarea e pe callback-ul [onLogin] (sau [onOperatorSelected]); dacă
 * eșuează, se arată eroare.
 */
@Composable
fun LockScreen(
    operatori: List<OperatorPos>,
    withMaster: Boolean,
    onLogin: (operator: String, password: String) -> Boolean,
    modifier: Modifier = Modifier,
    sedonaOperators: List<OperatorSedona> = emptyList(),
    loginState: LoginSedonaState = LoginSedonaState.Idle,
    onOperatorSelected: (OperatorSedona, password: String) -> Unit = { _, _ -> },
    /** true → când lista de operatori e goală se arată eroarea și butonul
     *  de reîncercare. */
    showError: Boolean = false,
    /** Mesaj concret din backend când lista e goală — afișat în loc de
     *  textul generic. */
    serverError: String? = null,
    /** Numele programului de facturare conectat — apare în textul de eroare. */
    programName: String = "programul de facturare",
    onRetry: () -> Unit = {},
    masterEnabled: Boolean = true,
) {
    // A non-empty billing-program list replaces the local operators entirely; the two lists are
    // never merged. MASTER is always appended last.
    val names = remember(operatori, withMaster, sedonaOperators) {
        buildList {
            if (sedonaOperators.isNotEmpty()) addAll(sedonaOperators.map { it.nume })
            else addAll(operatori.map { it.nume })
            // MASTER intră în listă ca oricare alt operator.
            if (withMaster) add("MASTER")
        }
    }
    // Keyed on names, so any change to the list resets the selection to the first entry. An empty
    // list gives "", which keeps the button disabled.
    var selected by remember(names) { mutableStateOf(names.firstOrNull().orEmpty()) }
    // Parola colectată alături de operator. Ecranul doar colectează;
    // [onLogin] / [onOperatorSelected] validează.
    var password by remember { mutableStateOf("") }
    // „Parolă greșită" — apare după ce utilizatorul încearcă.
    var wrongPassword by remember { mutableStateOf(false) }

    // Both lookups go by name, and the first match wins on duplicates. posByName is searched even
    // when the billing-program list supplied the names. So a local operator with the same name and
    // areParola also makes the password required.
    val posByName = operatori.firstOrNull { it.nume == selected }
    val sedonaByName = sedonaOperators.firstOrNull { it.nume == selected }
    // Cu paza master inactivă, MASTER intră fără parolă. Cu paza activă → cere parola.
    val needsPassword = (selected == "MASTER" && masterEnabled) ||
        sedonaByName != null || (posByName?.areParola == true)

    // While Working, the button is disabled and its label changes, so a second submit cannot start
    // during a pending check.
    val working = loginState is LoginSedonaState.Working
    val errorMsg = (loginState as? LoginSedonaState.Failed)?.message

    Box(
        modifier = modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            horizontalAlignment = Alignment.CenterHorizontally,
            verticalArrangement = Arrangement.Top,
            modifier = Modifier.widthIn(max = 420.dp).padding(32.dp),
        ) {
            // Logo-ul ocupă ~65% din lățimea coloanei.
            Logo1Click(
                modifier = Modifier.fillMaxWidth(0.65f).padding(bottom = 28.dp),
            )
            Text("Cine deschide casa?", style = MaterialTheme.typography.titleLarge)

            // Selector operator — dropdown M3. Numele ocupă toată lățimea.
            SelectorOperator(
                names = names,
                selected = selected,
                onSelect = { selected = it; password = ""; wrongPassword = false },
                modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
            )

            // Câmpul de parolă, vizibil doar dacă operatorul ales are nevoie de parolă.
            if (needsPassword) {
                // Enter submits through the same incearca path as the button.
                CampCuTastatura(
                    value = password,
                    onValueChange = { password = it; wrongPassword = false },
                    label = "Parolă",
                    modifier = Modifier.fillMaxWidth().padding(top = 12.dp),
                    isError = wrongPassword,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(
                        keyboardType = KeyboardType.NumberPassword,
                        imeAction = ImeAction.Go,
                    ),
                    onDone = { incearca(selected, password, sedonaByName, onOperatorSelected, onLogin, { wrongPassword = it; password = "" }) },
                    doneLabel = "Intră",
                )
            }
            // Only one error line shows at a time. The local "wrong password" message hides the
            // loginState failure message.
            if (errorMsg != null && !wrongPassword) {
                Text(
                    errorMsg,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 8.dp).fillMaxWidth(),
                )
            }
            if (wrongPassword) {
                Text(
                    "Parolă greșită.",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 8.dp).fillMaxWidth(),
                )
            }

            // Enabled only when not working, an operator is selected, and a password is typed if
            // one is required. For example, MASTER with masterEnabled = false can enter with an
            // empty password.
            PosButton(
                onClick = { incearca(selected, password, sedonaByName, onOperatorSelected, onLogin, { wrongPassword = it; password = "" }) },
                enabled = !working && selected.isNotEmpty() && (!needsPassword || password.isNotEmpty()),
                modifier = Modifier.fillMaxWidth().padding(top = 20.dp),
            ) {
                Text(if (working) "Se verifică…" else "Intră")
            }

            // Lista de operatori n-a venit: mesaj de eroare cu numele programului
            // de facturare și buton de reîncercare.
            if (showError && sedonaOperators.isEmpty()) {
                // programName goes into the message text only. The retry block appears only when
                // showError is set and the billing-program list is empty.
                val backendTxt = programName
                val mesaj = if (serverError != null) {
                    "Lista de casieri din $backendTxt n-a venit: $serverError"
                } else {
                    "Lista de casieri din $backendTxt n-a putut fi adusă. Verifică legătura cu serverul."
                }
                Text(
                    mesaj,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 16.dp).fillMaxWidth(),
                )
                PosOutlinedButton(
                    onClick = onRetry,
                    modifier = Modifier.fillMaxWidth().padding(top = 10.dp),
                ) {
                    Text("Reîncercați")
                }
            }

            // This happens only when both operator lists are empty and withMaster is false, so
            // nobody can log in from this screen.
            if (names.isEmpty()) {
                // Mesaj neutru, fără mențiuni de provider.
                Text(
                    "Nu există niciun operator și nici parolă master. Reinstalează aplicația pentru a reconfigura casa.",
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(top = 16.dp),
                )
            }
        }
    }
}

/**
 * Trimite încercarea de login: dacă e operator din programul de facturare →
 * onOperatorSelected, altfel → onLogin (local). Parola se golește după
 * fiecare încercare.
 */
private fun incearca(
    operator: String,
    password: String,
    sedona: OperatorSedona?,
    onOperatorSelected: (OperatorSedona, String) -> Unit,
    onLogin: (String, String) -> Boolean,
    setWrong: (Boolean) -> Unit,
) {
    // A billing-program operator goes to onOperatorSelected, whose result arrives later through
    // loginState. The name "MASTER" is always checked locally with onLogin, even if a
    // billing-program operator has that name.
    if (sedona != null && operator != "MASTER") {
        // Rezultatul vine prin LoginSedonaState.
        onOperatorSelected(sedona, password)
        // No local verdict exists yet, so wrongPassword stays false. That leaves room for the
        // Failed message from loginState. The callback passed as setWrong also clears the
        // password, so it is emptied after every attempt, successful or not.
        setWrong(false)
        return
    }
    // Validare locală (inclusiv MASTER)
    if (onLogin(operator, password)) setWrong(false) else { setWrong(true) }
}

/**
 * Dropdown M3 `ExposedDropdownMenu` pentru alegerea operatorului.
 */
@Composable
private fun SelectorOperator(
    names: List<String>,
    selected: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    var expanded by remember { mutableStateOf(false) }
    // onExpandedChange toggles the flag instead of using the value it receives. Opening and
    // closing both flip the current state.
    ExposedDropdownMenuBox(
        expanded = expanded,
        onExpandedChange = { expanded = !expanded },
        modifier = modifier,
    ) {
        // Read-only with onValueChange ignored, so a name can only be chosen from the menu, never
        // typed.
        OutlinedTextField(
            value = selected,
            onValueChange = {},
            readOnly = true,
            label = { Text("Operator") },
            trailingIcon = { Icon(Icons.Filled.ArrowDropDown, contentDescription = null) },
            modifier = Modifier
                .fillMaxWidth()
                .menuAnchor(MenuAnchorType.PrimaryNotEditable),
        )
        DropdownMenu(
            expanded = expanded,
            onDismissRequest = { expanded = false },
        ) {
            // Each item calls onSelect before closing the menu. The caller resets the password and
            // wrong-password flag on every pick, including re-picking the same name.
            names.forEach { name ->
                DropdownMenuItem(
                    text = { Text(name) },
                    onClick = {
                        onSelect(name)
                        expanded = false
                    },
                )
            }
        }
    }
}
