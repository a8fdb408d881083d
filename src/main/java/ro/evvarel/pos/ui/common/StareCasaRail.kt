package ro.evvarel.pos.ui.common

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.ErrorOutline
import androidx.compose.material.icons.filled.PowerOff
import androidx.compose.material.icons.filled.Sync
import androidx.compose.ui.graphics.vector.ImageVector

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

/** Starea casei de marcat afișată în rail, cu descrierea și culorile ei. */
enum class StareCasaRail(val descriere: String) {
    INACTIVA("Casă de marcat inactivă"),
    CONECTARE("Se conectează la casa de marcat"),
    PREGATITA("Casa de marcat e pregătită"),
    INDISPONIBILA("Casa de marcat nu răspunde"),
    ;

    /** Iconița stării, desenată în butonul din rail. */
    val icon: ImageVector
        get() = when (this) {
            INACTIVA -> Icons.Default.PowerOff
            CONECTARE -> Icons.Default.Sync
            PREGATITA -> Icons.Default.CheckCircle
            INDISPONIBILA -> Icons.Default.ErrorOutline
        }

    /** Culoarea de fundal pentru fiecare stare. */
    @Composable
    fun fundal(): Color = when (this) {
        // INACTIVA and INDISPONIBILA follow the Material theme. CONECTARE and PREGATITA use fixed
        // colors that do not change with the theme.
        INACTIVA -> MaterialTheme.colorScheme.surfaceVariant
        INDISPONIBILA -> MaterialTheme.colorScheme.errorContainer
        CONECTARE -> Color(0xFFFFF0C2) // galben pal
        PREGATITA -> Color(0xFFDCF3E3) // verde pal
    }

    /** Culoarea conținutului desenat peste fundal. */
    @Composable
    fun continut(): Color = when (this) {
        INACTIVA -> MaterialTheme.colorScheme.onSurfaceVariant
        INDISPONIBILA -> MaterialTheme.colorScheme.onErrorContainer
        // Each fixed content color pairs with its fixed background in fundal. Change them together
        // to keep the text readable.
        CONECTARE -> Color(0xFF7A5C00)
        PREGATITA -> Color(0xFF11603A)
    }
}
