/*
 * Compose screens for a category catalogue: a list that shows each category with its colour dot,
 * product count and favourite mark, and an edit form that keeps its own field state and hands an
 * edited copy of the original row to the caller on save. Colour choice goes through
 * AlegereCuloare, which marks one of three states: no colour, a palette entry, or a custom value
 * outside the palette. A custom colour comes from DialogCuloareProprie, which holds hue,
 * saturation and value in state and derives a hex string from them; its text field writes back
 * into those three values once the typed text parses. Colours travel as hex strings and are
 * converted with culoareDinHex, whose null result is shown as transparent or surfaceVariant.
 * Saving, deleting and navigation are all done through callbacks the caller supplies.
 */
@file:OptIn(ExperimentalMaterial3Api::class, ExperimentalLayoutApi::class)

package ro.evvarel.pos.ui.catalog

import android.graphics.Color as AndroidColor
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.Colorize
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Favorite
import androidx.compose.material.icons.filled.FormatColorReset
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Slider
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TopAppBar
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import ro.evvarel.pos.data.local.CategorieRow
import ro.evvarel.pos.data.local.NodCategorie
import ro.evvarel.pos.ui.common.CULORI_CATEGORII
import ro.evvarel.pos.ui.common.PosButton
import ro.evvarel.pos.ui.common.culoareDinHex

// --- Liste și editare categorii -------------------------------------------------
//
// Categoriile sunt filele de pe ecranul de vânzare.

/**
 * Lista categoriilor; atingerea unui rând deschide editarea.
 */
@Composable
fun CategoryListScreen(
    noduri: List<NodCategorie>,
    produsePeCategorie: Map<Long, Int>,
    onBack: () -> Unit,
    onAdd: () -> Unit,
    onEdit: (CategorieRow) -> Unit,
) {
    // The body has two outcomes. It shows the empty hint when there are no nodes, and the list
    // otherwise. The floating add button is present in both cases.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text("Categorii") },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Înapoi")
                    }
                },
            )
        },
        floatingActionButton = {
            FloatingActionButton(onClick = onAdd) {
                Icon(Icons.Filled.Add, "Categorie nouă")
            }
        },
    ) { padding ->
        if (noduri.isEmpty()) {
            EmptyHint(
                titlu = "Nicio categorie",
                text = "Categoriile grupează produsele pe filele din ecranul de vânzare. Începe cu câteva de nivel întâi; subcategoriile se adaugă oricând după.",
                modifier = Modifier
                    .fillMaxSize()
                    .padding(padding),
            )
            // Ends the content lambda early, so the LazyColumn below is composed only when at
            // least one node exists.
            return@Scaffold
        }
        LazyColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding),
            // Loc sub listă pentru butonul flotant.
            contentPadding = PaddingValues(bottom = 96.dp),
        ) {
            // Items are keyed by category id, so each row keeps its identity when the list
            // changes. LazyColumn throws on duplicate keys, so ids must be unique within noduri.
            items(
                items = noduri,
                key = { it.rand.id },
            ) { nod ->
                val cat = nod.rand
                // A category missing from the map counts as zero, which also hides the product
                // count line.
                val produse = produsePeCategorie[cat.id] ?: 0
                // The whole row is the tap target, and it passes the row (`rand`), not the node,
                // to onEdit.
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clickable { onEdit(cat) }
                        .padding(horizontal = 16.dp, vertical = 12.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    // Pastila cu culoarea categoriei.
                    Box(
                        Modifier
                            .size(14.dp)
                            .clip(CircleShape)
                            .background(culoareDinHex(cat.culoare) ?: Color.Transparent),
                    )
                    // weight(1f) gives the text column all the leftover width, which pushes the
                    // heart and the chevron to the right edge.
                    Column(modifier = Modifier.weight(1f)) {
                        Text(cat.nume, style = MaterialTheme.typography.bodyLarge)
                        // The count line appears only for one or more products. For example, 3
                        // gives "3 produse".
                        if (produse > 0) {
                            Text(
                                "$produse produse",
                                style = MaterialTheme.typography.bodySmall,
                                color = MaterialTheme.colorScheme.onSurfaceVariant,
                            )
                        }
                    }
                    // The heart has a content description, so screen readers announce favourite
                    // status.
                    if (cat.favorita) {
                        Icon(
                            Icons.Filled.Favorite,
                            "Categorie favorită",
                            modifier = Modifier.size(18.dp),
                            tint = MaterialTheme.colorScheme.primary,
                        )
                    }
                    // The chevron is decorative, so its null description keeps screen readers from
                    // announcing it.
                    Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null)
                }
                // A divider follows every row, including the last one.
                HorizontalDivider()
            }
        }
    }
}

/**
 * Editarea unei categorii. Ștergerea e oferită doar când `onDelete` nu e null.
 */
@Composable
fun CategoryEditScreen(
    initial: CategorieRow,
    parintiPosibili: List<NodCategorie>,
    areSubcategorii: Boolean,
    produseInauntru: Int,
    alteFavorite: Int,
    onBack: () -> Unit,
    onSave: (CategorieRow) -> Unit,
    onDelete: ((CategorieRow) -> Unit)?,
) {
    // Each field is copied from `initial` once. remember has no key, so a different `initial`
    // passed to the same composition would not reset the fields.
    var nume by remember { mutableStateOf(initial.nume) }
    var parinte by remember { mutableStateOf(initial.idParinte) }
    // Department and position are edited as text and are parsed only when the user saves.
    var departament by remember { mutableStateOf(initial.departament.toString()) }
    // A blank stored colour becomes null, so the picker marks "no colour" instead of a value that
    // matches nothing.
    var culoare by remember { mutableStateOf(initial.culoare?.takeIf { it.isNotBlank() }) }
    var pozitie by remember { mutableStateOf(initial.pozitiePos.toString()) }
    var favorita by remember { mutableStateOf(initial.favorita) }
    // Set by the delete icon and cleared by either dialog button or by dismissing the dialog.
    var confirmaStergerea by remember { mutableStateOf(false) }

    // Only the name can block saving. A whitespace-only name disables the button, while bad
    // numeric text never does.
    val poateSalva = nume.isNotBlank()

    // Both conditions are checked, so with a null onDelete the dialog can never appear, even if
    // the flag were set.
    if (confirmaStergerea && onDelete != null) {
        AlertDialog(
            onDismissRequest = { confirmaStergerea = false },
            title = { Text("Ștergi „${initial.nume}”?") },
            text = {
                Text(
                    when {
                        // Subcategories are checked first. When a category has both subcategories
                        // and products, this warning wins and the confirm button stays disabled.
                        areSubcategorii ->
                            "Categoria are subcategorii. Mută-le sau șterge-le întâi, altfel ar rămâne fără părinte și n-ar mai apărea nicăieri."

                        // Products do not block deletion. The message only reports the count, for
                        // example 5 gives "Cele 5 produse…".
                        produseInauntru > 0 ->
                            "Cele $produseInauntru produse din ea rămân în catalog, dar fără categorie. Le poți reatribui oricând din lista de produse."

                        else -> "Categoria e goală."
                    },
                )
            },
            confirmButton = {
                TextButton(
                    enabled = !areSubcategorii,
                    onClick = { confirmaStergerea = false; onDelete(initial) },
                ) { Text("Șterge") }
            },
            dismissButton = {
                TextButton(onClick = { confirmaStergerea = false }) { Text("Anulează") }
            },
        )
    }

    // Saving copies `initial`, so fields this form does not edit are kept unchanged. The name is
    // trimmed, and position and department go through toIntOrNull with 0 as fallback, so "12a" or
    // an empty field saves as 0.
    Scaffold(
        topBar = {
            TopAppBar(
                title = { Text(initial.nume) },
                navigationIcon = {
                    IconButton(onClick = onBack) {
                        Icon(Icons.AutoMirrored.Filled.ArrowBack, "Înapoi")
                    }
                },
                actions = {
                    if (onDelete != null) {
                        // The icon only opens the confirmation dialog. onDelete runs from the
                        // dialog's confirm button, and the flag is cleared before it is called.
                        IconButton(onClick = { confirmaStergerea = true }) {
                            Icon(Icons.Filled.Delete, "Șterge")
                        }
                    }
                    TextButton(
                        onClick = {
                            onSave(
                                initial.copy(
                                    nume = nume.trim(),
                                    idParinte = parinte,
                                    favorita = favorita,
                                    pozitiePos = pozitie.toIntOrNull() ?: 0,
                                    culoare = culoare,
                                    departament = departament.toIntOrNull() ?: 0,
                                ),
                            )
                        },
                        enabled = poateSalva,
                    ) { Text("Salvează") }
                },
            )
        },
    ) { padding ->
        FormColumn(
            modifier = Modifier
                .fillMaxSize()
                .padding(padding)
                .verticalScroll(rememberScrollState())
                .padding(vertical = 20.dp),
        ) {
            // Each edit updates the state as typed. Trimming happens only at save, so the stored
            // name never keeps leading or trailing spaces.
            OutlinedTextField(
                value = nume,
                onValueChange = { nume = it },
                label = { Text("Nume") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                shape = PosField.shape,
                colors = PosField.colors(),
            )
            Text("Părinte", style = MaterialTheme.typography.labelLarge)
            // Parent chips act as single choice through id equality, where 0L means first level.
            // If `parinte` matches no chip, none appears selected.
            FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                FilterChip(
                    selected = parinte == 0L,
                    onClick = { parinte = 0L },
                    label = { Text("Nivel întâi") },
                )
                // One chip is shown per candidate, taken as given and labelled with its name.
                for (nod in parintiPosibili) {
                    FilterChip(
                        selected = parinte == nod.rand.id,
                        onClick = { parinte = nod.rand.id },
                        label = { Text(nod.rand.nume) },
                    )
                }
            }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                // The switch only flips local state; nothing is written until the user saves.
                Switch(checked = favorita, onCheckedChange = { favorita = it })
                Column {
                    Text("Favorită")
                    // alteFavorite is shown for information only; this form does not cap the
                    // number of favourites.
                    if (alteFavorite > 0) {
                        Text(
                            "Mai sunt $alteFavorite categorii favorite.",
                            style = MaterialTheme.typography.bodySmall,
                            color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                    }
                }
            }
            // The field accepts any text, and anything that is not an integer is saved as 0.
            OutlinedTextField(
                value = pozitie,
                onValueChange = { pozitie = it },
                label = { Text("Poziție POS") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                shape = PosField.shape,
                colors = PosField.colors(),
            )
            Text("Culoare", style = MaterialTheme.typography.labelLarge)
            // The picker can set culoare to null, to a palette hex, or to a hex returned by the
            // custom dialog.
            AlegereCuloare(aleasa = culoare, onAlege = { culoare = it })
            // The same parsing applies as for position: non-numeric text saves as department 0.
            OutlinedTextField(
                value = departament,
                onValueChange = { departament = it },
                label = { Text("Departament") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth(),
                shape = PosField.shape,
                colors = PosField.colors(),
            )
        }
    }
}

// --- Culoare -------------------------------------------------------------------

/**
 * Alegerea culorii unei categorii: fără culoare, una din paletă sau o culoare
 * proprie, aleasă din dialog. `null` înseamnă fără culoare.
 */
@Composable
fun AlegereCuloare(
    aleasa: String?,
    onAlege: (String?) -> Unit,
    paleta: List<String> = CULORI_CATEGORII,
    marime: Dp = 44.dp,
) {
    // Culoarea aleasă, dacă nu face parte din paletă.
    val proprie =
        aleasa?.takeIf { v -> paleta.none { it.equals(v, ignoreCase = true) } }
    // Picker-local state; the dialog closes after a choice or a dismissal.
    var deschisAlegerea by remember { mutableStateOf(false) }
    // On a choice the parent callback runs first, then the dialog closes.
    if (deschisAlegerea) {
        DialogCuloareProprie(
            valoareInitiala = aleasa,
            onAlege = { onAlege(it); deschisAlegerea = false },
            onInchide = { deschisAlegerea = false },
        )
    }

    // The circles wrap across lines in a fixed order: no colour, then the palette in its given
    // order, then the custom colour.
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        // This circle is highlighted with a thicker primary border exactly when `aleasa` is null.
        Box(
            modifier = Modifier
                .size(marime)
                .clip(CircleShape)
                .border(
                    width = if (aleasa == null) 3.dp else 1.dp,
                    color = if (aleasa == null) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.outlineVariant,
                    shape = CircleShape,
                )
                .clickable { onAlege(null) },
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Filled.FormatColorReset,
                "Fără culoare",
                modifier = Modifier.size(20.dp),
                tint = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
        // Matching ignores case, so "#abcdef" selects a palette entry "#ABCDEF". The same rule
        // decides `proprie`, so a value is never both a palette match and custom.
        for (hex in paleta) {
            val esteAleasa = hex.equals(aleasa, ignoreCase = true)
            // A palette entry that culoareDinHex cannot parse is drawn with surfaceVariant.
            val culoare = culoareDinHex(hex)
            Box(
                modifier = Modifier
                    .size(marime)
                    .clip(CircleShape)
                    .background(culoare ?: MaterialTheme.colorScheme.surfaceVariant)
                    .border(
                        width = if (esteAleasa) 3.dp else 1.dp,
                        color = if (esteAleasa) MaterialTheme.colorScheme.onSurface
                        else MaterialTheme.colorScheme.outlineVariant,
                        shape = CircleShape,
                    )
                    .clickable { onAlege(hex) },
                contentAlignment = Alignment.Center,
            ) {
                // The white check is drawn only on the selected swatch.
                if (esteAleasa) {
                    Icon(
                        Icons.Filled.Check,
                        "Aleasă",
                        modifier = Modifier.size(22.dp),
                        tint = Color.White,
                    )
                }
            }
        }
        // Culoarea proprie; atingerea deschide dialogul.
        Box(
            modifier = Modifier
                .size(marime)
                .clip(CircleShape)
                .background(culoareDinHex(proprie) ?: MaterialTheme.colorScheme.surfaceVariant)
                .border(
                    width = if (proprie != null) 3.dp else 1.dp,
                    color = if (proprie != null) MaterialTheme.colorScheme.onSurface
                    else MaterialTheme.colorScheme.outlineVariant,
                    shape = CircleShape,
                )
                .clickable { deschisAlegerea = true },
            contentAlignment = Alignment.Center,
        ) {
            // `proprie` is non-null only when a colour outside the palette is chosen. Only then
            // does this circle take that colour, a thick border and a white icon.
            Icon(
                Icons.Filled.Colorize,
                "Altă culoare",
                modifier = Modifier.size(20.dp),
                tint = if (proprie != null) Color.White else MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}

/**
 * Culoarea proprie, pe nuanță / saturație / luminozitate, sau scrisă direct ca hex.
 * Cursoarele și câmpul text se actualizează reciproc.
 */
@Composable
private fun DialogCuloareProprie(
    valoareInitiala: String?,
    onAlege: (String) -> Unit,
    onInchide: () -> Unit,
) {
    // The starting HSV comes from the initial value, or from the fixed fallback colour when that
    // value is null or does not parse. It is recomputed only when valoareInitiala changes.
    val hsv = remember(valoareInitiala) {
        FloatArray(3).also {
            AndroidColor.colorToHSV((culoareDinHex(valoareInitiala) ?: Color(0xFF2F5BEA)).toArgb(), it)
        }
    }
    // The three slider states are seeded from `hsv` once, because their remember has no key.
    var nuanta by remember { mutableStateOf(hsv[0]) }
    var saturatie by remember { mutableStateOf(hsv[1]) }
    var luminozitate by remember { mutableStateOf(hsv[2]) }

    // HSVToColor returns ARGB, and masking with 0xFFFFFF drops the alpha byte, so six uppercase
    // digits remain. For example, hue 0, saturation 1 and value 1 give 0xFFFF0000, which becomes
    // "#FF0000".
    val hex = remember(nuanta, saturatie, luminozitate) {
        "#%06X".format(AndroidColor.HSVToColor(floatArrayOf(nuanta, saturatie, luminozitate)) and 0xFFFFFF)
    }
    // Textul scris în câmp cât timp nu e încă un hex valid.
    var tastat by remember { mutableStateOf<String?>(null) }

    // The confirm button returns the hex derived from the sliders, not the typed text. Text that
    // does not parse yet is ignored in favour of the last valid colour.
    AlertDialog(
        onDismissRequest = onInchide,
        title = { Text("Culoare proprie") },
        text = {
            Column(verticalArrangement = Arrangement.spacedBy(12.dp)) {
                // Culoarea ca atare, ca să știi ce ai ales.
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(64.dp)
                        .clip(RoundedCornerShape(12.dp))
                        .background(culoareDinHex(hex) ?: Color.Transparent)
                        .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(12.dp)),
                )
                // Moving any slider clears `tastat`, so the field shows the derived hex again. Hue
                // runs from 0 to 360 and the other two from 0 to 1, the ranges colorToHSV
                // produces.
                CursorCuloare("Nuanță", nuanta, 0f..360f) { nuanta = it; tastat = null }
                CursorCuloare("Saturație", saturatie, 0f..1f) { saturatie = it; tastat = null }
                CursorCuloare("Luminozitate", luminozitate, 0f..1f) { luminozitate = it; tastat = null }

                // Typed text takes priority in the field until it parses or a slider moves.
                val afisat = tastat ?: hex
                // Input is cleaned by stripping one leading "#", keeping hex digits only, keeping
                // the first six and uppercasing. For example, "#2f5g" becomes "#2F5". The cleaned
                // text is kept in `tastat` and applied to the sliders only if culoareDinHex
                // accepts it.
                OutlinedTextField(
                    value = afisat,
                    onValueChange = { scris ->
                        val curat = scris.removePrefix("#").filter { it.digitToIntOrNull(16) != null }
                            .take(6).uppercase()
                        val formatat = "#$curat"
                        tastat = formatat
                        culoareDinHex(formatat)?.let {
                            // After a successful parse, the colour goes through HSV into the
                            // sliders.
                            val cadran = FloatArray(3)
                            AndroidColor.colorToHSV(it.toArgb(), cadran)
                            nuanta = cadran[0]
                            saturatie = cadran[1]
                            luminozitate = cadran[2]
                            // Clearing `tastat` makes the field show the hex recomputed from HSV
                            // rather than the typed text.
                            tastat = null
                        }
                    },
                    label = { Text("Hex") },
                    supportingText = { Text("De exemplu #2F5BEA") },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth(),
                    shape = PosField.shape,
                    colors = PosField.colors(),
                )
            }
        },
        confirmButton = {
            PosButton(onClick = { onAlege(hex) }) { Text("Alege") }
        },
        dismissButton = { TextButton(onClick = onInchide) { Text("Anulează") } },
    )
}

/** Un cursor cu eticheta deasupra. */
@Composable
private fun CursorCuloare(
    eticheta: String,
    valoare: Float,
    interval: ClosedFloatingPointRange<Float>,
    onChange: (Float) -> Unit,
) {
    // The label and the slider are stacked vertically, so all three sliders share the same layout.
    Column {
        Text(
            eticheta,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
        )
        // Each drag step reports its value straight to onChange. The caller owns the value and
        // must write it back for the thumb to move.
        Slider(
            value = valoare,
            onValueChange = onChange,
            valueRange = interval,
        )
    }
}

// --- Utilitare ------------------------------------------------------------------

/** Mesaj centrat pentru o listă goală: titlu și explicație. */
@Composable
fun EmptyHint(titlu: String, text: String, modifier: Modifier = Modifier) {
    // The caller's modifier sizes the box, for example fillMaxSize in the list, and the content is
    // centred inside it.
    Box(modifier = modifier, contentAlignment = Alignment.Center) {
        // The 48 dp padding keeps the long explanation away from the screen edges.
        Column(
            modifier = Modifier.padding(48.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The title sits above the explanation; both are centred horizontally, and the body
            // uses a muted colour.
            Text(titlu, style = MaterialTheme.typography.titleLarge)
            Text(
                text,
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
            )
        }
    }
}
