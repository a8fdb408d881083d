/*
 * Renders the settings card for automatic discount rules stored in PosConfig, and the dialog that
 * edits one rule. Every change goes through onChange as a function from config to config, so
 * toggles, deletes and saves apply to the config passed in at update time rather than to the one
 * captured when the row was drawn. The editor works on a local copy and writes it back only on
 * save, replacing the rule with the same id or appending a new one. The remaining composables are
 * reusable pieces for that editor: day and time-interval pickers, a clamped stepper, a scrolling
 * selection box, check or radio rows, and a decimal number field.
 */
package ro.evvarel.pos.ui.settings

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Edit
import androidx.compose.material.icons.filled.Remove
import androidx.compose.material3.Checkbox
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.config.RegulaDiscount
import ro.evvarel.pos.config.numeZi
import ro.evvarel.pos.config.formatOra
import ro.evvarel.pos.data.Category
import ro.evvarel.pos.data.Product
import ro.evvarel.pos.ui.common.PosOutlinedButton

// Reguli de discount automate: se aplică singure pe coș, în ordinea din listă, și se cumulează.

@Composable
fun DiscountsCard(
    config: PosConfig,
    onChange: ((PosConfig) -> PosConfig) -> Unit,
    produse: List<Product>,
    categorii: List<Category>,
) {
    // Holds the rule open in the editor, with null meaning no dialog is shown; a brand-new rule
    // lives only here until it is saved.
    var editata by remember { mutableStateOf<RegulaDiscount?>(null) }
    SettingsCard("Reguli de discount") {
        // Only a notice: the rule list below is still shown and editable when the module is off.
        if (!config.discountsEnabled) {
            Text(
                "Modulul de discounturi e oprit din „Module”. Regulile rămân salvate, dar nu se aplică pe bon.",
                modifier = Modifier.padding(bottom = 12.dp),
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Text(
            "Regulile se aplică singure pe coș, în ordinea din listă, și se cumulează. " +
                "Condițiile — zile, interval orar, cantitate minimă — se citesc împreună: toate trebuie îndeplinite.",
            modifier = Modifier.padding(bottom = 12.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
        // The add button below still renders, so an empty list remains editable.
        if (config.discounturi.isEmpty()) {
            Text(
                "Nicio regulă. Nimic nu se reduce automat.",
                modifier = Modifier.padding(vertical = 8.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyMedium,
            )
        }
        // Toggle and delete match rules by id, not by instance; if two rules shared an id, both
        // would be toggled or both removed together.
        config.discounturi.forEach { regula ->
            RandRegula(
                regula = regula,
                moneda = config.currency,
                onEdit = { editata = regula },
                onToggleActiva = { activa ->
                    onChange { c ->
                        c.copy(discounturi = c.discounturi.map { r ->
                            if (r.id == regula.id) r.copy(activa = activa) else r
                        })
                    }
                },
                onDelete = { onChange { c -> c.copy(discounturi = c.discounturi.filterNot { it.id == regula.id }) } },
            )
            // The divider follows every row, including the last, before the add button.
            HorizontalDivider()
        }

        // The current time in milliseconds becomes the new rule's id; the rule does not enter the
        // config until onSave runs, so dismissing the dialog discards it.
        PosOutlinedButton(
            onClick = { editata = RegulaDiscount(System.currentTimeMillis(), "Regulă nouă") },
            modifier = Modifier
                .fillMaxWidth()
                .padding(top = 12.dp),
        ) { Text("Adaugă o regulă") }
    }

    // The dialog stays composed for as long as editata is non-null; both dismiss and save clear
    // it.
    editata?.let { regula ->
        EditorRegula(
            regula = regula,
            moneda = config.currency,
            produse = produse,
            categorii = categorii,
            onDismiss = { editata = null },
            onSave = { salvata ->
                onChange { c ->
                    val lista = if (c.discounturi.any { it.id == salvata.id }) {
                        c.discounturi.map { if (it.id == salvata.id) salvata else it }
                    } else {
                        c.discounturi + salvata
                    }
                    c.copy(discounturi = lista)
                }
                editata = null
            },
        )
    }
}

/**
 * Tapping anywhere on the row opens the editor, exactly like the edit icon; the switch and the
 * delete icon act directly without opening it. A blank name is shown as a placeholder label, and
 * the second line is whatever rezumat returns for the currency.
 */
@Composable
private fun RandRegula(
    regula: RegulaDiscount,
    moneda: String,
    onEdit: () -> Unit,
    onToggleActiva: (Boolean) -> Unit,
    onDelete: () -> Unit,
) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onEdit)
            .padding(vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column(modifier = Modifier
            .weight(1f)
            .padding(end = 12.dp)) {
            Text(
                text = regula.nume.ifBlank { "Regulă fără nume" },
                fontWeight = FontWeight.Medium,
                style = MaterialTheme.typography.bodyLarge,
            )
            Text(
                text = regula.rezumat(moneda),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
        Switch(checked = regula.activa, onCheckedChange = onToggleActiva)
        IconButton(onClick = onEdit) { Icon(Icons.Default.Edit, contentDescription = "Editează") }
        IconButton(onClick = onDelete) { Icon(Icons.Default.Delete, contentDescription = "Șterge") }
    }
}

@Composable
private fun EditorRegula(
    regula: RegulaDiscount,
    moneda: String,
    produse: List<Product>,
    categorii: List<Category>,
    onDismiss: () -> Unit,
    onSave: (RegulaDiscount) -> Unit,
) {
    // The remember has no key, so the working copy is taken from regula once when the dialog first
    // composes; edits change only lucru until onSave receives it.
    val lucru = remember { mutableStateOf(regula) }
    val cautare = remember { mutableStateOf("") }

    // With the platform default width turned off, the 720dp width on the Surface takes effect
    // instead of the system dialog width.
    Dialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Surface(
            modifier = Modifier
                .width(720.dp)
                .padding(16.dp),
            shape = RoundedCornerShape(20.dp),
            color = MaterialTheme.colorScheme.surface,
        ) {
            // Both the values and their setters are passed down, so the content holds no state of
            // its own, and the rule copy and the search text survive its recompositions.
            EditorRegulaContent(
                lucru,
                moneda,
                categorii,
                cautare,
                produse,
                onDismiss,
                onSave
            )
        }
    }
}

/**
 * Section heading used to label groups of fields, set off from the field above by top padding and
 * the primary colour.
 */
@Composable
internal fun Eticheta(text: String) {
    Text(
        text = text,
        modifier = Modifier.padding(top = 8.dp),
        color = MaterialTheme.colorScheme.primary,
        style = MaterialTheme.typography.titleSmall,
    )
}

/** Cele 7 zile ale săptămânii. Niciuna bifată = în fiecare zi. */
@Composable
internal fun SelectorZile(
    selectate: Set<Int>,
    onChange: (Set<Int>) -> Unit,
) {
    Column(modifier = Modifier) {
        Row(
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.spacedBy(6.dp),
            verticalAlignment = Alignment.Top,
        ) {
            // Days are the integers 1 to 7 and numeZi supplies the labels; each tap returns a new
            // set, e.g. from {1, 3} tapping 3 gives {1} and tapping 5 gives {1, 3, 5}. The weight
            // gives all seven tiles equal width.
            for (zi in 1..7) {
                val bifata = zi in selectate
                Surface(
                    onClick = { onChange(if (bifata) selectate - zi else selectate + zi) },
                    modifier = Modifier.weight(1f),
                    shape = RoundedCornerShape(12.dp),
                    color = if (bifata) MaterialTheme.colorScheme.secondaryContainer else MaterialTheme.colorScheme.surface,
                    border = BorderStroke(
                        1.dp,
                        if (bifata) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.outlineVariant,
                    ),
                ) {
                    Box(
                        modifier = Modifier.padding(vertical = 12.dp),
                        contentAlignment = Alignment.Center,
                    ) {
                        Text(text = numeZi(zi), style = MaterialTheme.typography.labelLarge)
                    }
                }
            }
        }
        // The hint appears only for the empty set, which is the every-day case.
        if (selectate.isEmpty()) {
            Text(
                "Nicio zi bifată = în fiecare zi.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/** Interval orar, ales din 15 în 15 minute; început egal cu sfârșit = toată ziua. */
@Composable
internal fun SelectorInterval(
    oraInceput: Int,
    oraSfarsit: Int,
    onInceputChange: (Int) -> Unit,
    onSfarsitChange: (Int) -> Unit,
) {
    // There is no separate all-day flag: the state is derived from the two times, so any pair of
    // equal values counts as all day, not only 0 and 0.
    val toataZiua = oraInceput == oraSfarsit
    Column(modifier = Modifier) {
        Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Text(
                "Toată ziua",
                modifier = Modifier.weight(1f),
                style = MaterialTheme.typography.bodyLarge
            )
            Switch(
                checked = toataZiua,
                onCheckedChange = { tot ->
                    if (tot) {
                        onInceputChange(0)
                        onSfarsitChange(0)
                    } else {
                        onInceputChange(16 * 60) // 16:00
                        onSfarsitChange(18 * 60) // 18:00
                    }
                },
            )
        }
        // The pickers can hide on their own: with 17:45 to 18:00, pressing plus on the start makes
        // both 1080, the pair becomes equal, and the interval reads as all day.
        if (!toataZiua) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 4.dp),
                horizontalArrangement = Arrangement.spacedBy(12.dp),
                verticalAlignment = Alignment.Top,
            ) {
                SelectorOra(
                    etichetă = "De la",
                    oră = oraInceput,
                    modifier = Modifier.weight(1f),
                    onChange = onInceputChange
                )
                SelectorOra(
                    etichetă = "Până la",
                    oră = oraSfarsit,
                    modifier = Modifier.weight(1f),
                    onChange = onSfarsitChange
                )
            }
        }
    }
}

@Composable
private fun SelectorOra(
    etichetă: String,
    oră: Int,
    modifier: Modifier = Modifier,
    onChange: (Int) -> Unit,
) {
    // Ora e în minute de la miezul nopții; butoanele o mută cu 15 minute, circular peste 24 de ore.
    Row(modifier = modifier, verticalAlignment = Alignment.CenterVertically) {
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = etichetă,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall,
            )
            Text(text = formatOra(oră), style = MaterialTheme.typography.titleMedium)
        }
        // Adding 1440 before subtracting keeps the remainder non-negative: 0 becomes (0 + 1440 −
        // 15) % 1440 = 1425, which is 23:45. A value off the 15-minute grid keeps its offset, e.g.
        // 7 becomes 1432.
        IconButton(onClick = { onChange((oră + 24 * 60 - 15) % (24 * 60)) }) {
            Icon(
                Icons.Default.Remove,
                contentDescription = "Cu 15 minute mai devreme",
            )
        }
        // Wraps forward: 1425 + 15 = 1440, and 1440 % 1440 = 0, which is midnight.
        IconButton(onClick = { onChange((oră + 15) % (24 * 60)) }) {
            Icon(
                Icons.Default.Add,
                contentDescription = "Cu 15 minute mai târziu",
            )
        }
    }
}

/**
 * Integer stepper kept within [minim, maxim]: each button is disabled at its bound, and coercion
 * also clamps a press that arrives anyway. Given valoare 1 and minim 1, minus is disabled. The
 * suffix is shown unchanged for every count.
 */
@Composable
internal fun Stepper(
    nume: String,
    valoare: Int,
    minim: Int,
    maxim: Int,
    sufixSingular: String,
    onChange: (Int) -> Unit,
) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(
            text = nume,
            modifier = Modifier,
            style = MaterialTheme.typography.bodyMedium
        )
        // A value already below minim leaves this button disabled; only plus can raise it.
        IconButton(onClick = { onChange((valoare - 1).coerceAtLeast(minim)) }, enabled = valoare > minim) {
            Icon(Icons.Default.Remove, contentDescription = "−1")
        }
        Text(
            text = "$valoare $sufixSingular",
            modifier = Modifier,
            style = MaterialTheme.typography.titleMedium
        )
        IconButton(onClick = { onChange((valoare + 1).coerceAtMost(maxim)) }, enabled = valoare < maxim) {
            Icon(Icons.Default.Add, contentDescription = "+1")
        }
    }
}

@Composable
internal fun ListaSelectie(
    inaltimeMaxima: Dp,
    continut: @Composable () -> Unit,
) {
    // Înălțime maximă, nu fixă; conținutul mai lung se derulează.
    Surface(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(max = inaltimeMaxima),
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surface,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        // Padding applied after verticalScroll lies inside the scrolled content, so it scrolls
        // with the rows instead of framing the viewport.
        Column(
            modifier = Modifier
                .verticalScroll(rememberScrollState())
                .padding(4.dp),
        ) { continut() }
    }
}

/**
 * Both the whole row and the control call onToggle, and the control's new checked value is
 * ignored, so the caller alone decides what a tap means; for a radio row that is usually selecting
 * this entry.
 */
@Composable
internal fun RandBifa(
    text: String,
    bifat: Boolean,
    onToggle: () -> Unit,
    radio: Boolean = false,
) {
    // A selected row gets a 40% alpha tint of secondaryContainer behind the control and text.
    val fundal = if (bifat) {
        MaterialTheme.colorScheme.secondaryContainer.copy(alpha = 0.4f)
    } else {
        Color.Transparent
    }
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onToggle)
            .background(fundal)
            .padding(horizontal = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        if (radio) {
            RadioButton(selected = bifat, onClick = onToggle)
        } else {
            Checkbox(checked = bifat, onCheckedChange = { onToggle() })
        }
        Text(text = text, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Initial text drops a zero fraction, so 5.0 shows as "5" and 12.5 as "12.5". Because the remember
 * has no key, a later change to valoare made from outside does not update the text already shown.
 */
@Composable
internal fun CampNumar(
    valoare: Double,
    eticheta: String,
    sufix: String,
    modifier: Modifier = Modifier,
    onChange: (Double) -> Unit,
) {
    // Ținut ca text, ca să poată fi șters până la gol în timp ce se scrie "12.5".
    var text by remember { mutableStateOf(if (valoare % 1.0 == 0.0) valoare.toInt().toString() else valoare.toString()) }
    // Commas count as decimal points, so "12,5" reports 12.5; blank text reports 0.0. Text that
    // does not parse, such as "-" or "abc", stays in the field but reports nothing, so the last
    // parsed value remains in effect.
    OutlinedTextField(
        value = text,
        onValueChange = { nou ->
            text = nou
            nou.replace(',', '.')
                .toDoubleOrNull()?.let(onChange)
                ?: if (nou.isBlank()) onChange(0.0) else Unit
        },
        modifier = modifier,
        label = { Text(eticheta) },
        suffix = { Text(sufix) },
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Decimal),
        singleLine = true,
    )
}
