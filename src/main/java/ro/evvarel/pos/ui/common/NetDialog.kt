/*
 * Shows a modal dialog for each non-idle state of a network action against the management server,
 * and picks a help hint for each failure kind. NetDialog switches on the NetUiState it is given.
 * Working shows a spinner. Paired and Synced show summaries built only from their non-blank or
 * positive fields. Failed shows the error message plus the hint from hintFor, keyed on
 * NetError.Kind. The caller owns the state. Every dialog sends outside taps and back presses to
 * onDismiss, and only the Failed dialog offers onRetry.
 */
package ro.evvarel.pos.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ro.evvarel.pos.NetUiState
import ro.evvarel.pos.net.NetError
import ro.evvarel.pos.ui.theme.LocalPosStatusColors

/**
 * The manager-server round-trip dialog: shows the state of a net action
 * (working / paired / synced / failed); nothing is shown while idle.
 * Failures show the error message plus a hint for its kind.
 */
@Composable
fun NetDialog(
    state: NetUiState,
    onDismiss: () -> Unit,
    onRetry: () -> Unit,
) {
    // The success tint used by the Paired and Synced icons comes from this composition local,
    // while Failed uses the theme's error color.
    val status = LocalPosStatusColors.current
    when (state) {
        // Idle composes nothing, so the dialog vanishes once the caller resets the state to Idle.
        NetUiState.Idle -> Unit

        // The confirmButton is empty, so this dialog can only close through onDismissRequest, and
        // it offers no retry.
        NetUiState.Working -> AlertDialog(
            onDismissRequest = onDismiss,
            icon = { CircularProgressIndicator(modifier = Modifier.size(28.dp)) },
            title = { Text("Conectare la serverul de gestiune…") },
            text = { Text("Se verifică adresa și tokenul.") },
            confirmButton = {},
        )

        is NetUiState.Paired -> AlertDialog(
            onDismissRequest = onDismiss,
            icon = {
                Icon(
                    Icons.Default.CheckCircle, contentDescription = null,
                    tint = status.success, modifier = Modifier.size(28.dp),
                )
            },
            title = { Text("Casa este legată la serverul de gestiune") },
            text = {
                val lines = buildList {
                    // Blank fields are skipped. For example, registerName "Casa 1" with a blank
                    // store yields one line. If both are blank, the joined text is empty and
                    // ifBlank substitutes the generic reply line.
                    if (state.registerName.isNotBlank()) add("Numele casei: ${state.registerName}")
                    if (state.store.isNotBlank()) add(state.store)
                }
                Text(lines.joinToString("\n").ifBlank { "Serverul răspunde." })
            },
            confirmButton = { TextButton(onDismiss) { Text("OK") } },
        )

        is NetUiState.Synced -> AlertDialog(
            onDismissRequest = onDismiss,
            icon = {
                Icon(
                    Icons.Default.CheckCircle, contentDescription = null,
                    tint = status.success, modifier = Modifier.size(28.dp),
                )
            },
            title = { Text("Sincronizarea s-a terminat") },
            text = {
                val lines = buildList {
                    // Only counts above zero are listed. For example, itemCount 120 with uploaded
                    // 0 gives just the catalog line. When both counts are zero or less, the
                    // fallback message is shown.
                    if (state.itemCount > 0) add("${state.itemCount} produse aduse din catalog")
                    if (state.uploaded > 0) add("${state.uploaded} bonuri trimise")
                }
                Text(lines.joinToString(" · ").ifBlank { "Nimic nou de sincronizat." })
            },
            confirmButton = { TextButton(onDismiss) { Text("OK") } },
        )

        is NetUiState.Failed -> AlertDialog(
            onDismissRequest = onDismiss,
            icon = {
                Icon(
                    Icons.Default.ErrorOutline, contentDescription = null,
                    tint = MaterialTheme.colorScheme.error, modifier = Modifier.size(28.dp),
                )
            },
            title = { Text("Serviciul de gestiune nu răspunde") },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    modifier = Modifier
                        .heightIn(max = 200.dp)
                        .verticalScroll(rememberScrollState()),
                ) {
                    // The enclosing Column is capped at 200dp and scrolls, so a long message
                    // cannot push the Retry and Close buttons out of view.
                    Text(state.error.message)
                    Text(
                        hintFor(state.error),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            },
            confirmButton = { TextButton(onRetry) { Text("Reîncearcă") } },
            dismissButton = { TextButton(onDismiss) { Text("Închide") } },
        )
    }
}

/**
 * The when is used as an expression without an else branch, so every Kind must map to a hint, and
 * a newly added kind must get a branch here.
 */
private fun hintFor(error: NetError): String = when (error.kind) {
    NetError.Kind.NOT_CONFIGURED ->
        "Completează adresa serverului în Setări → Server de gestiune, " +
            "sau lipește codul QR."
    // Besides telling the user to check connectivity, this hint says sales can continue on the
    // catalog downloaded earlier.
    NetError.Kind.NETWORK ->
        "Verifică Wi-Fi-ul tabletei și dacă serviciul de pe PC e pornit. " +
            "Casa poate vinde mai departe pe catalogul descărcat anterior."
    NetError.Kind.AUTH ->
        "Codul de siguranță nu e acceptat. Generează unul nou în fereastra " +
            "serviciului și împerechează din nou."
    NetError.Kind.SERVER ->
        "Serverul a răspuns cu o eroare. Cel mai des, interogarea de catalog " +
            "din configurarea serviciului nu se potrivește cu structura bazei."
    NetError.Kind.UNKNOWN ->
        "Dacă se repetă, notează mesajul de mai sus."
}
