package ro.evvarel.pos.ui.common

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.TextFieldValue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Trimiterea textului și resincronizarea după confirmare pentru [PosSearchBarContent],
// cu aceleași reguli ca în [PosSearchBar].

/** Ține minte valoarea trimisă (cel mult 64), ca ecoul ei să nu suprascrie câmpul, și o anunță. */
internal fun trimite(recent: ArrayDeque<String>, onChangeState: State<((String) -> Unit)?>, valoare: String) {
    recent.addLast(valoare)
    while (recent.size > 64) recent.removeFirst()
    onChangeState.value?.invoke(valoare)
}

/** După confirmare: așteaptă un cadru, golește coada și preia valoarea din afară dacă diferă. */
internal fun dupaConfirmare(
    scope: CoroutineScope,
    recent: ArrayDeque<String>,
    currentValueState: State<String>,
    fieldState: MutableState<TextFieldValue>,
) {
    scope.launch {
        withFrameNanos { }
        recent.clear()
        val valoare = currentValueState.value
        if (fieldState.value.text != valoare) fieldState.value = TextFieldValue(valoare, TextRange(valoare.length))
    }
}
