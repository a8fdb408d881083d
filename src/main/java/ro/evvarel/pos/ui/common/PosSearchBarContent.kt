/*
 * Draws a search row: a search icon, a single-line text field backed by the shared fieldState, and
 * a close icon that shows only while the field holds text. Every edit writes the new
 * TextFieldValue into fieldState, and edits whose text differs from initialText go to trimite
 * together with recent and onChangeState. The IME search action sends the current text to the
 * function in manualConfirmState if one is set. Otherwise it calls onSubmit and then
 * dupaConfirmare. With a controller, the field is attached to its focusRequester, and gaining
 * focus calls ascundeDacaNuECeruta.
 */
package ro.evvarel.pos.ui.common

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.ExperimentalComposeUiApi
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.key.onInterceptKeyBeforeSoftKeyboard
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import kotlin.collections.ArrayDeque

import kotlinx.coroutines.CoroutineScope

/**
 * Conținutul barei de căutare: iconița de căutare, câmpul de text cu placeholder și butonul
 * de golire, vizibil doar când câmpul are text.
 */
class PosSearchBarContent(
    private val manualConfirmState: State<((String) -> Unit)?>,
    private val onSubmit: (String) -> Unit,
    private val scope: CoroutineScope,
    private val recent: ArrayDeque<String>,
    private val currentValueState: State<String>,
    private val controller: CautareController?,
    private val initialText: String,
    private val onChangeState: State<((String) -> Unit)?>,
    private val fieldState: MutableState<TextFieldValue>,
    private val placeholder: String,
) {
    /**
     * The operator lets callers invoke the instance like a composable function, and the opt-in is
     * required by onInterceptKeyBeforeSoftKeyboard.
     */
    @OptIn(ExperimentalComposeUiApi::class)
    @Composable
    operator fun invoke() {
        Row(
            modifier = Modifier.padding(horizontal = 16.dp).fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // A null content description keeps this purely decorative icon out of accessibility
            // services.
            Icon(Icons.Default.Search, null, Modifier.size(20.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant)
            // Reading through the delegate subscribes this scope to fieldState, so writes from
            // onValueChange or the close icon recompose the placeholder and the close icon.
            var searchValue by fieldState
            // The key interceptor returns false, so every key continues to normal handling.
            // onSearch reads manualConfirmState at press time, so the latest function set there
            // wins.
            BasicTextField(
                value = searchValue,
                onValueChange = { nou ->
                    fieldState.value = nou
                    // Textul se trimite doar când diferă de valoarea primită din afară.
                    if (nou.text!= initialText) {
                        // The text is compared with initialText, which is fixed at construction,
                        // not with the previous value. For example, with initialText "abc", typing
                        // back to "abc" sends nothing. onValueChange also fires on cursor-only
                        // moves, so the same text can reach trimite more than once.
                        trimite(recent, onChangeState, nou.text)
                    }
                },
                modifier = Modifier
                    .weight(1f)
                    .onInterceptKeyBeforeSoftKeyboard { false }
                    .let { mod ->
                        if (controller!= null) mod.focusRequester(controller.focusRequester) else mod
                    }
                    .onFocusChanged { stare ->
                        if (stare.isFocused && controller!= null) {
                            // This runs on every focus event whose state is focused, and only when
                            // a controller exists.
                            controller.ascundeDacaNuECeruta()
                        }
                    },
                singleLine = true,
                textStyle = MaterialTheme.typography.bodyLarge.copy(color = MaterialTheme.colorScheme.onSurface),
                cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                keyboardActions = KeyboardActions(
                    onSearch = {
                        val valoare = fieldState.value.text
                        val manual = manualConfirmState.value
                        if (manual!= null) manual(valoare)
                        else { onSubmit(valoare); dupaConfirmare(scope, recent, currentValueState, fieldState) }
                    },
                ),
                decorationBox = { interior ->
                    if (searchValue.text.isEmpty()) {
                        // The placeholder is drawn only while the text is empty, and interior() is
                        // still called after it so the cursor stays visible.
                        Text(
                            placeholder,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                            style = MaterialTheme.typography.bodyLarge,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                    }
                    interior()
                },
            )
            // The close icon shows only while the field has text.
            if (searchValue.text.isNotEmpty()) {
                Icon(
                    Icons.Default.Close,
                    contentDescription = "Golește căutarea",
                    modifier = Modifier
                        .size(20.dp)
                        .clickable {
                            // Trimite întâi textul gol, apoi golește câmpul.
                            trimite(recent, onChangeState, "")
                            // Assigning fieldState directly does not trigger onValueChange, so the
                            // trimite call above is the only way the empty text is sent from here.
                            fieldState.value = TextFieldValue("")
                        },
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
    }
}
