/*
 * A text field that can be edited through the system input or through a PosKeyboard shown beneath
 * it. The parent owns the String, while the composable keeps its own TextFieldValue so the cursor
 * and selection survive from one key to the next. Both edit paths cap the text at maxLength and
 * report the new text through onValueChange. On-screen keys go through inlocuiesteSelectia and
 * stergeSelectia, which act on the current selection. Gaining focus selects all the text, so the
 * first key typed replaces it.
 */
package ro.evvarel.pos.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material.icons.filled.KeyboardHide
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp

/**
 * Înlocuiește selecția curentă cu caracterul dat, taie textul la `maxLungime`
 * și pune cursorul după caracterul inserat.
 */
private fun inlocuiesteSelectia(camp: TextFieldValue, ch: Char, maxLungime: Int): TextFieldValue {
    // min and max order the selection whatever its direction, and clamping keeps both within the
    // text. For example, text "1234", selection 1..3 and key '9' give "1" + '9' + "4" = "194",
    // with the cursor at 2.
    val selectieMin = camp.selection.min.coerceAtMost(camp.text.length)
    val selectieMax = camp.selection.max.coerceAtMost(camp.text.length)
    // Truncation happens after insertion. With "12345", maxLungime 5 and the cursor at the end,
    // "123459".take(5) gives "12345", so the key is dropped and the cursor is clamped to 5.
    val nouText = (camp.text.take(selectieMin) + ch + camp.text.drop(selectieMax)).take(maxLungime)
    return TextFieldValue(
        text = nouText,
        selection = TextRange((selectieMin + 1).coerceAtMost(nouText.length)),
    )
}

/**
 * Șterge selecția curentă; dacă nu există selecție, șterge caracterul dinaintea
 * cursorului. La cursor pe poziția 0 câmpul rămâne neschimbat.
 */
private fun stergeSelectia(camp: TextFieldValue): TextFieldValue {
    // Clamping matters here because removeRange throws when an index is past the end of the text.
    val selectieMin = camp.selection.min.coerceAtMost(camp.text.length)
    val selectieMax = camp.selection.max.coerceAtMost(camp.text.length)
    // A non-empty selection is removed and the cursor goes to its start: "1234" with selection
    // 1..3 becomes "14" with the cursor at 1.
    return if (selectieMin != selectieMax) {
        TextFieldValue(
            text = camp.text.removeRange(selectieMin, selectieMax),
            selection = TextRange(selectieMin),
        )
    } else if (selectieMin > 0) {
        // With no selection, the character before the cursor is removed: "1234" with the cursor at
        // 2 becomes "134" with the cursor at 1.
        TextFieldValue(
            text = camp.text.removeRange(selectieMin - 1, selectieMin),
            selection = TextRange(selectieMin - 1),
        )
    } else {
        // Returns the same value unchanged, although the keyboard callback still reports the
        // unchanged text to onValueChange.
        camp
    }
}

/**
 * `OutlinedTextField` cu un buton care arată/ascunde `PosKeyboard` sub câmp.
 *
 * Valoarea internă (text + selecție) e ținută separat: orice tastă de pe
 * `PosKeyboard` modifică direct starea câmpului și anunță `onValueChange`.
 */
@Composable
fun CampCuTastatura(
    value: String,
    onValueChange: (String) -> Unit,
    label: String,
    modifier: Modifier = Modifier,
    isError: Boolean = false,
    supportingText: String? = null,
    visualTransformation: VisualTransformation = VisualTransformation.None,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
    maxLength: Int = 24,
    doneLabel: String = "Gata",
    onDone: () -> Unit = {},
) {
    // Controls whether PosKeyboard is shown. The trailing icon toggles it, and onEnter or
    // onInchide close it.
    var deschis by remember { mutableStateOf(false) }
    // Starea internă a câmpului, cu selecția. Inițial cursorul e la sfârșitul textului.
    var campValue by remember { mutableStateOf(TextFieldValue(text = value, selection = TextRange(value.length))) }
    // Holds the previous focus state so that onFocusChanged can detect the moment the field gains
    // focus.
    var aveaFocus by remember { mutableStateOf(false) }

    // Sync: dacă prop value se schimbă din parent, preia-l.
    LaunchedEffect(value) {
        // When the parent echoes back the text just reported, nothing is reset, so the cursor
        // stays put. Only an external change moves the cursor to the end.
        if (campValue.text != value) {
            campValue = TextFieldValue(text = value, selection = TextRange(value.length))
        }
    }

    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // Any IME action calls onDone first and then runs the default Done behaviour.
        OutlinedTextField(
            value = campValue,
            onValueChange = { nou ->
                var nouValue = nou
                if (nouValue.text.length > maxLength) {
                    // Input over the cap is cut, and the cursor is forced to the end. A
                    // 30-character paste with maxLength 24 keeps 24 characters, with the cursor at
                    // 24.
                    nouValue = TextFieldValue(
                        text = nouValue.text.take(maxLength),
                        selection = TextRange(maxLength),
                    )
                }
                campValue = nouValue
                if (nouValue.text != value) {
                    // Compared against the prop, so moves that change only the cursor or selection
                    // are not reported to the parent.
                    onValueChange(nouValue.text)
                }
            },
            label = { Text(label) },
            supportingText = supportingText?.let { { Text(it) } },
            isError = isError,
            visualTransformation = visualTransformation,
            keyboardOptions = keyboardOptions,
            keyboardActions = KeyboardActions(onAny = {
                onDone()
                defaultKeyboardAction(ImeAction.Done)
            }),
            singleLine = true,
            readOnly = false,
            modifier = Modifier
                .fillMaxWidth()
                .onFocusChanged { state ->
                    // Select-all doar când câmpul trece din nefocusat în focusat.
                    if (state.isFocused && !aveaFocus && campValue.text.isNotEmpty()) {
                        // Selects all the text so the next key replaces it. The aveaFocus check
                        // stops this from happening again on focus events while the field is
                        // already focused.
                        campValue = campValue.copy(
                            selection = TextRange(0, campValue.text.length),
                        )
                    }
                    // Must run after the check above, so the next event compares against this
                    // state.
                    aveaFocus = state.isFocused
                },
            trailingIcon = {
                IconButton(onClick = { deschis = !deschis }, enabled = true) {
                    // The icon and its description follow the open state of the keyboard.
                    Icon(
                        if (deschis) Icons.Default.KeyboardHide else Icons.Default.Keyboard,
                        contentDescription = if (deschis) "Închide tastatura" else "Deschide tastatura",
                    )
                }
            },
        )
        if (deschis) {
            // Each key callback updates campValue first and then notifies the parent, always
            // calling onValueChange, unlike the text field path. onGolire clears both the text and
            // the selection.
            PosKeyboard(
                onCaracter = { cifra ->
                    val nouValue = inlocuiesteSelectia(campValue, cifra, maxLength)
                    campValue = nouValue
                    onValueChange(nouValue.text)
                },
                onSterge = {
                    val nouValue = stergeSelectia(campValue)
                    campValue = nouValue
                    onValueChange(nouValue.text)
                },
                onGolire = {
                    campValue = TextFieldValue("", TextRange.Zero)
                    onValueChange("")
                },
                onEnter = {
                    deschis = false
                    onDone()
                },
                onInchide = { deschis = false },
                modifier = Modifier.padding(top = 8.dp),
                etichetaEnter = doneLabel,
            )
        }
    }
}
