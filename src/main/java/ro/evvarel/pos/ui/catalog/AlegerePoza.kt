/*
 * Shows a square preview of a product photo beside buttons to pick, replace or remove it. A
 * gallery pick is imported off the main thread through PozeProduse, and the resulting name is
 * reported only through onSchimba. The preview, the button label and the remove button all follow
 * numeFisier, so they change only when the caller passes a new name back. Local state tracks
 * whether an import is running and the last failure message.
 */
package ro.evvarel.pos.ui.catalog

import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.PickVisualMediaRequest
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ro.evvarel.pos.data.PozeProduse
import ro.evvarel.pos.ui.common.PosButton
import ro.evvarel.pos.ui.common.PosOutlinedButton
import ro.evvarel.pos.ui.common.pozaProdus

/**
 * Alegere poză din galerie pentru un produs, cu previzualizare.
 *
 * Poza aleasă e importată prin [PozeProduse]. Ecranul nu o modifică
 * singur: apelează [onSchimba] cu numele importat (sau cu null la „Elimină").
 */
@Composable
fun AlegerePoza(
    numeFisier: String,
    onSchimba: (String?) -> Unit,
) {
    // Read during composition so the import coroutine can use it later.
    val context = LocalContext.current
    val corutina = rememberCoroutineScope()
    // Cât timp importul rulează, butoanele sunt dezactivate, ca să nu
    // pornească alegeri paralele.
    var lucreaza by remember { mutableStateOf(false) }
    // Holds the message from the last failed import. It is cleared only when the next import
    // starts.
    var eroare by remember { mutableStateOf<String?>(null) }
    // A blank name becomes null, so whitespace such as "  " shows the placeholder icon instead of
    // a lookup.
    val poza = pozaProdus(numeFisier.takeIf { it.isNotBlank() })
    val selector = rememberLauncherForActivityResult(
        ActivityResultContracts.PickVisualMedia(),
    ) { uri: Uri? ->
        if (uri == null) return@rememberLauncherForActivityResult  // anulare
        // The scope belongs to this composition, so leaving the screen cancels the import and
        // skips the callback.
        corutina.launch {
            lucreaza = true
            eroare = null
            // File reading runs on the IO dispatcher, and the state updates below run back on the
            // scope's dispatcher.
            val importat = withContext(Dispatchers.IO) {
                // Any exception from the import becomes null, so an unreadable file leads to the
                // message below instead of a crash.
                runCatching { PozeProduse.importa(context, uri) }.getOrNull()
            }
            // On failure onSchimba is not called, and the previous numeFisier stays in effect.
            if (importat == null) eroare = "Poza nu a putut fi citită."
            else onSchimba(importat)
            // This reset is reached on both outcomes, which enables the buttons again.
            lucreaza = false
        }
    }

    Row(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier
                .size(96.dp)
                .clip(RoundedCornerShape(12.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            // While an import runs, the spinner takes priority over the existing preview.
            if (lucreaza) {
                CircularProgressIndicator(
                    modifier = Modifier.size(24.dp),
                    strokeWidth = 2.dp,
                )
            } else if (poza != null) {
                // Crop fills the whole square and trims the edges of images that are not square.
                Image(
                    bitmap = poza,
                    contentDescription = null,
                    modifier = Modifier.matchParentSize(),
                    contentScale = ContentScale.Crop,
                )
            } else {
                Icon(
                    Icons.Default.AddPhotoAlternate,
                    contentDescription = null,
                    modifier = Modifier.size(28.dp),
                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                )
            }
        }
        Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // ImageOnly limits the system picker to images, so videos cannot be chosen.
            PosButton(
                onClick = {
                    selector.launch(
                        PickVisualMediaRequest(ActivityResultContracts.PickVisualMedia.ImageOnly),
                    )
                },
                enabled = !lucreaza,
            ) {
                Text(if (numeFisier.isBlank()) "Alege poza" else "Schimbă poza")
            }
            // Removing only calls onSchimba(null) and starts no coroutine, so it is offered only
            // when a name is set.
            if (numeFisier.isNotBlank()) {
                PosOutlinedButton(
                    onClick = { onSchimba(null) },
                    enabled = !lucreaza,
                ) { Text("Elimină") }
            }
            // The error stays under the buttons until another pick returns a Uri. Cancelling the
            // picker leaves it in place.
            eroare?.let {
                Text(
                    it,
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.error,
                    modifier = Modifier.padding(top = 2.dp),
                )
            }
        }
    }
}
