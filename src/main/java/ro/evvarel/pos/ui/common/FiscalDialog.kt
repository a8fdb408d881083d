/*
 * Shows a modal dialog for the current FiscalUiState of the receipt printer. It composes nothing
 * when idle, a spinner that cannot be closed while working, a success notice after printing, and
 * an error dialog on failure. The error dialog shows the error message plus a Romanian hint that
 * hintFor picks from the error kind. Its retry, cancel-receipt and dismiss buttons only call the
 * callbacks the caller passes in. The dialog keeps no state of its own, so the caller decides what
 * each callback does and when the state moves on.
 */
package ro.evvarel.pos.ui.common

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Print
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ro.evvarel.pos.FiscalUiState
import ro.evvarel.pos.fiscal.FiscalError
import ro.evvarel.pos.ui.theme.LocalPosStatusColors

@Composable
fun FiscalDialog(
    state: FiscalUiState,
    onDismiss: () -> Unit,
    onRetry: () -> Unit,
    onCancelOpenReceipt: () -> Unit,
) {
    // The early return means nothing is composed for Idle, and the status colors are not read in
    // that case.
    if (state is FiscalUiState.Idle) return
    // These colors are used only by the Printed branch, for the success icon tint.
    val status = LocalPosStatusColors.current
    // In the Working branch both onDismissRequest and confirmButton are empty, so the operator
    // cannot close the dialog while the device is still communicating.
    when (state) {
        is FiscalUiState.Idle -> Unit
        is FiscalUiState.Working -> AlertDialog(
            onDismissRequest = {},
            confirmButton = {},
            icon = { CircularProgressIndicator() },
            title = { Text("Casa de marcat") },
            text = { Text("Pornesc comunicarea...") },
        )
        is FiscalUiState.Printed -> AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = { TextButton(onClick = onDismiss) { Text("OK") } },
            icon = {
                Icon(
                    imageVector = Icons.Default.CheckCircle,
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = status.success,
                )
            },
            title = {
                Text(
                    if (state.receiptNumber != null) "Bon fiscal tipărit" else "Casa de marcat răspunde"
                )
            },
            text = {
                Text(
                    state.receiptNumber?.let { "Numărul bonului: $it" }
                        ?: "Legătura cu aparatul funcționează."
                )
            },
        )
        is FiscalUiState.Failed -> AlertDialog(
            onDismissRequest = onDismiss,
            confirmButton = {
                if (state.error.isRetryable && state.tender != null) {
                    // Retry is offered only when the error is retryable and a tender is present. A
                    // retryable error whose tender is null gets ÎNCHIDE instead.
                    TextButton(onClick = onRetry) { Text("REÎNCEARCĂ") }
                } else {
                    TextButton(onClick = onDismiss) { Text("ÎNCHIDE") }
                }
            },
            dismissButton = {
                Row(
                    horizontalArrangement = Arrangement.Start,
                    verticalAlignment = Alignment.Top,
                ) {
                    // ANULEAZĂ BON appears only for DEVICE errors, which fits that kind's hint
                    // about a receipt left open on the device.
                    if (state.error.kind == FiscalError.Kind.DEVICE) {
                        TextButton(onClick = onCancelOpenReceipt) { Text("ANULEAZĂ BON") }
                    }
                    // RENUNȚĂ is shown for every failure, so the operator can still dismiss the
                    // dialog when the confirm slot holds the retry button.
                    TextButton(onClick = onDismiss) { Text("RENUNȚĂ") }
                }
            },
            icon = {
                Icon(
                    imageVector = Icons.Default.Print,
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = MaterialTheme.colorScheme.error,
                )
            },
            title = { Text("Eroare casă de marcat") },
            text = {
                Column(
                    modifier = Modifier
                        .heightIn(max = 200.dp)
                        .verticalScroll(rememberScrollState()),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // The enclosing Column is capped at 200dp and scrolls, so a long message plus
                    // hint cannot push the buttons off screen.
                    Text(state.error.message)
                    Text(
                        text = state.error.hintFor(),
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                    )
                }
            },
        )
    }
}

/**
 * Maps each error kind to a next-step hint for the operator. As an expression-bodied when with no
 * else branch, it must cover every kind, so adding a kind will not compile until a hint is written
 * for it.
 */
private fun FiscalError.hintFor(): String = when (kind) {
    FiscalError.Kind.DISABLED -> "Pornește integrarea din Setări → Casă de marcat."
    FiscalError.Kind.NOT_CONFIGURED -> "Completează în Setări numele dispozitivului Bluetooth sau adresa IP a casei."
    FiscalError.Kind.SERVER_MISSING -> "Instalează sau pornește aplicația ZFPLabServer pe tabletă. Fără ea, tableta nu poate vorbi cu aparatul — ea face toată comunicația."
    FiscalError.Kind.SERVER_OUTDATED -> "Actualizează ZFPLabServer din Play Store. Versiunile vechi nu cunosc toate comenzile."
    FiscalError.Kind.CONNECTION -> "Verifică dacă aparatul e pornit, în raza Bluetooth și împerecheat cu tableta."
    FiscalError.Kind.DEVICE -> "Verifică hârtia, capacul imprimantei și dacă nu a rămas un bon deschis sau raportul Z netipărit."
    FiscalError.Kind.UNKNOWN -> "Dacă se repetă, notează mesajul de mai sus și verifică jurnalul din ZFPLabServer."
}
