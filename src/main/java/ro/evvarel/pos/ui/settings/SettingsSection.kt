/*
 * Defines the settings sections, each with the Romanian title, short summary and icon it is shown
 * with; SettingsCardsContentLambda's onSelect callback takes one of these values.
 */
package ro.evvarel.pos.ui.settings

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Cloud
import androidx.compose.material.icons.filled.Dashboard
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Inventory2
import androidx.compose.material.icons.filled.LocalOffer
import androidx.compose.material.icons.filled.LocalPrintshop
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.Percent
import androidx.compose.material.icons.filled.Print
import androidx.compose.material.icons.filled.TableRestaurant
import androidx.compose.material.icons.filled.Tune
import androidx.compose.material.icons.filled.VerifiedUser
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * titlu and rezumat are fixed literals, so changing a section's text means editing its entry here;
 * the constant names stay unaffected.
 */
enum class SettingsSection(
    val titlu: String,
    val rezumat: String,
    val icon: ImageVector,
) {
    /**
     * Icons.Default is the Filled icon set, which is why only filled icons are imported.
     */
    SERVER("Program de facturare", "Conectarea la programul de facturare", Icons.Default.Cloud),
    FISCAL("Casă de marcat", "Aparat, conectare, cote de TVA", Icons.Default.Print),
    CATALOG("Produse și categorii", "Nomenclator, cote de TVA", Icons.Default.Inventory2),
    /**
     * LocalPrintshop keeps this entry's icon distinct from FISCAL's Print icon.
     */
    IMPRIMANTE("Imprimante", "Bucătărie, bar, nota de plată", Icons.Default.LocalPrintshop),
    TAXE("Taxe", "Comision card, procesare, transport, ambalare", Icons.Default.Percent),
    DISCOUNT("Discounturi", "Reguli automate: happy hour, cantități, produse", Icons.Default.LocalOffer),
    ASPECT("Layout și aspect", "Ecranul de vânzare, temă, densitate", Icons.Default.Dashboard),
    MESE("Configurare mese", "Zone, mese, pereți, uși", Icons.Default.TableRestaurant),
    MODULE("Module", "Ce funcții sunt pornite", Icons.Default.Tune),
    PAROLE("Operatori / Parole", "Cine intră la casă și ce e blocat", Icons.Default.Lock),
    LICENTA("Licență", "Activare, valabilitate, mutare", Icons.Default.VerifiedUser),
    /**
     * Declaration order fixes each entry's ordinal and the order of entries and values(), so
     * sections appended here come last.
     */
    DESPRE("Acme Casa", "Versiune, tabletă, date pentru suport", Icons.Default.Info),
}
