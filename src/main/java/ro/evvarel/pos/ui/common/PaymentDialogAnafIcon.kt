/*
 * Renders the ANAF lookup icon, switching between a spinner and a cloud-download icon based on the
 * shared search flag.
 */
package ro.evvarel.pos.ui.common

import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CloudDownload
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

// Iconița de lookup ANAF: efigie „cloud_download" sau spinner cât caută.
private class PaymentDialogAnafIcon(
    private val anafCautaState: MutableState<Boolean>,
) {
    @Composable
    operator fun invoke() {
        // The flag is read on every recomposition, so the spinner appears while a search runs and
        // the icon returns once lookupAnaf sets it to false.
        if (anafCautaState.value) {
            // Sized at 20 dp with a thin stroke so it fits in the icon's place.
            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
        } else {
            Icon(Icons.Default.CloudDownload, contentDescription = "Adu datele de la ANAF")
        }
    }
}
