/*
 * Lists the payment modes a transaction can use, each pairing the label text to show with a
 * Material icon.
 */
package ro.evvarel.pos.ui.common

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.CallSplit
import androidx.compose.material.icons.filled.CreditCard
import androidx.compose.material.icons.filled.Payments
import androidx.compose.material.icons.filled.Redeem
import androidx.compose.ui.graphics.vector.ImageVector

/** Modul de plată pentru o tranzacție. */
enum class ModPlata(val eticheta: String, val icon: ImageVector) {
    NUMERAR("Numerar", Icons.Default.Payments),
    CARD("Card", Icons.Default.CreditCard),
    TICHETE("Tichete", Icons.Default.Redeem),
    /**
     * The auto-mirrored icon flips in right-to-left layouts, unlike the three icons above.
     */
    COMBINAT("Combinat", Icons.AutoMirrored.Filled.CallSplit),
}
