/*
 * Shared Compose pieces for the POS screens: color helpers built on one fixed palette, a
 * product-image loader, a status badge, a search bar and a two-level category chip strip. The
 * search bar keeps its own TextFieldValue but also follows the caller's `initialText`. It
 * remembers recently sent values so that echoes of its own edits do not move the cursor. It also
 * accepts input from listeners registered with TastaturaFizica for as long as it is composed.
 * CategoryChips follows parentId links up to the top-level category of the selection, then draws
 * top-level chips and, when expanded, a row of that category's direct children, each through
 * ChipCategorie.
 */
package ro.evvarel.pos.ui.common

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FilterChipDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.withFrameNanos
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.text.TextRange
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.TextFieldValue
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import ro.evvarel.pos.data.Category

/**
 * Twelve fixed colors; both tileColor and CULORI_CATEGORII index this list in the same order, so
 * position i in the hex list is the color tileColor(i) returns for i in 0..11.
 */
private val TilePalette = listOf(
    Color(0xFF2F5BEA), Color(0xFF0F9D58), Color(0xFFC77700), Color(0xFF8B5CF6),
    Color(0xFF0EA5E9), Color(0xFFD0342C), Color(0xFF14B8A6), Color(0xFFEC4899),
    Color(0xFF64748B), Color(0xFFF59E0B), Color(0xFF7C3AED), Color(0xFF059669),
)

/** Paleta convertită în coduri #RRGGBB. */
val CULORI_CATEGORII: List<String> = TilePalette.map { c ->
    val rgb = c.toArgb() and 0xFFFFFF
    // toArgb yields an ARGB int, and masking with 0xFFFFFF drops the alpha byte so %06X always
    // prints exactly six uppercase hex digits, zero-padded.
    String.format("#%06X", rgb)
}

/** Culoare stabilă din paletă pentru un index sau hash (acceptă și valori negative). */
fun tileColor(seed: Int): Color = TilePalette[((seed % TilePalette.size) + TilePalette.size) % TilePalette.size]

/** Convertește un cod #RRGGBB într-o culoare Compose (sau null dacă invalid). */
fun culoareDinHex(hex: String?): Color? {
    // A null input returns null here; surrounding spaces and one leading '#' are removed, so "
    // #12ab34" becomes "12ab34".
    val clean = hex?.trim()?.removePrefix("#") ?: return null
    // Only six-digit codes pass, so three-digit shorthand and eight-digit ARGB strings yield null.
    if (clean.length != 6) return null
    // A non-hex character makes toLongOrNull fail and the result null; OR-ing 0xFF000000 sets full
    // alpha on the RGB value.
    return clean.toLongOrNull(16)?.let { Color(it or 0xFF000000) }
}

/** Încarcă poza unui produs pe Dispatchers.IO; null până la încărcare. */
@Composable
fun pozaProdus(nume: String?): ImageBitmap? {
    // Read during composition, because the producer lambda below runs outside the composition and
    // cannot read CompositionLocals.
    val ctx = LocalContext.current
    // Keyed on `nume`, so the loader restarts whenever the product name changes.
    val poza = produceState<ImageBitmap?>(initialValue = null, nume) {
        // A null name gives null without calling pozaProdusBitmap; the load runs on
        // Dispatchers.IO, off the main thread.
        value = withContext(Dispatchers.IO) { nume?.let { pozaProdusBitmap(ctx, it) } }
    }
    return poza.value
}

/**
 * Uppercase first letters of at most the first two words, split on single spaces with blank pieces
 * dropped: "  ana  maria pop" gives "AM".
 */
internal fun initialsOf(name: String): String {
    val parts = name.trim().split(" ").filter { it.isNotBlank() }.take(2)
    val text = parts.joinToString("") { it.first().toString().uppercase() }
    // An empty or all-space name has no parts, so "?" is shown.
    return text.ifBlank { "?" }
}

/**
 * Pill-shaped one-line label; the 999.dp radius exceeds any badge height, so the ends are fully
 * round.
 */
@Composable
fun StatusBadge(text: String, background: Color, contentColor: Color, modifier: Modifier = Modifier) {
    // Clip comes before background so the fill takes the rounded shape, and padding comes after it
    // so the colored area surrounds the text.
    Box(
        modifier = modifier
            .clip(RoundedCornerShape(999.dp))
            .background(background)
            .padding(horizontal = 10.dp, vertical = 4.dp),
    ) {
        Text(text = text, color = contentColor, maxLines = 1, style = MaterialTheme.typography.labelSmall)
    }
}

/**
 * Field text is two-way: edits go out through onTextChange, and the caller's value comes back
 * through `initialText`.
 */
@Composable
fun PosSearchBar(
    placeholder: String,
    modifier: Modifier = Modifier,
    initialText: String = "",
    onTextChange: (String) -> Unit = {},
    onSearch: (String) -> Unit = {},
    /** Controler extern; primește tastatura software a câmpului. */
    controller: CautareController? = null,
    /** Când e furnizat, Enter îl apelează în locul căutării. */
    onEnter: ((String) -> Unit)? = null,
) {
    val tastatura = LocalSoftwareKeyboardController.current
    // Keyed on both values, so a new controller or keyboard controller is written again; with no
    // controller this does nothing.
    LaunchedEffect(controller, tastatura) {
        controller?.tastaturaCompose = tastatura
    }

    // The cursor starts at the end of the initial text.
    var text by remember { mutableStateOf(TextFieldValue(initialText, TextRange(initialText.length))) }
    // Valorile trimise în afară (cel mult 64); ecoul lor venit înapoi nu suprascrie câmpul.
    val trimiseRecent = remember { ArrayDeque<String>() }
    // These holders let listeners registered once, in DisposableEffect(Unit), call the latest
    // callbacks rather than those captured on first composition.
    val onTextChangeState = rememberUpdatedState(onTextChange)
    val onSearchState = rememberUpdatedState(onSearch)
    val onEnterState = rememberUpdatedState(onEnter)
    // Citește `initialText` prin rememberUpdatedState la momentul ecoului.
    val currentInitial by rememberUpdatedState(initialText)
    // Jobs launched here are cancelled when the search bar leaves the composition.
    val scope = rememberCoroutineScope()

    // Records the value before notifying, so its echo through `initialText` is recognized by
    // impaca; the queue drops its oldest entries beyond 64.
    fun trimite(valoare: String) {
        trimiseRecent.addLast(valoare)
        while (trimiseRecent.size > 64) trimiseRecent.removeFirst()
        onTextChangeState.value(valoare)
    }

    /** Preia valoarea din afară doar dacă diferă de câmp și nu e ecoul unei valori trimise. */
    fun impaca() {
        // Typing "a" then "ab" queues both; when the caller echoes "a" and then "ab", both are
        // found and the field, cursor included, stays untouched.
        val valoare = currentInitial
        if (text.text != valoare && !trimiseRecent.contains(valoare)) {
            // An outside value that differs and was never sent replaces the text, and the queue
            // restarts empty.
            trimiseRecent.clear()
            text = TextFieldValue(valoare, TextRange(valoare.length))
        }
    }

    // După confirmare: așteaptă un cadru, golește coada și resincronizează cu valoarea din afară.
    fun dupaConfirmare() {
        // Called after a search, when the caller may reset its value to one the queue already
        // holds, such as "" after the user cleared the field earlier.
        scope.launch {
            // Waits one frame so the caller's post-search state can reach `initialText` first.
            withFrameNanos { }
            // Emptying the queue first lets even a previously sent value be taken over by impaca.
            trimiseRecent.clear()
            impaca()
        }
    }

    // Reconciles whenever the outside value changes.
    LaunchedEffect(initialText) {
        // currentInitial has already been updated by this composition when the effect runs, so
        // impaca sees the new value.
        impaca()
    }

    // Registered once for the whole lifetime; the Unit key means recomposition never re-registers.
    DisposableEffect(Unit) {
        // The listener receives three callbacks in order: a whole value, a single character, and a
        // parameterless one; the returned function is kept to unregister.
        val eliberat = TastaturaFizica.inregistreaza(
            TastaturaFizica.Ascultator(
                { cod ->
                    text = TextFieldValue(cod, TextRange(cod.length))
                    // A whole value replaces the text, is sent out, searched at once, and then
                    // followed by resynchronization.
                    trimite(cod)
                    onSearchState.value(cod)
                    dupaConfirmare()
                },
                { lit ->
                    val nou = text.text + lit
                    // A character is appended to the current text, with the cursor at the end;
                    // this sends the text but does not search.
                    text = TextFieldValue(nou, TextRange(nou.length))
                    trimite(nou)
                },
                {
                    // When onEnter is given it gets the text and neither search nor
                    // resynchronization runs.
                    val onEnterCurent = onEnterState.value
                    if (onEnterCurent != null) onEnterCurent(text.text)
                    else {
                        onSearchState.value(text.text)
                        dupaConfirmare()
                    }
                },
            ),
        )
        // Unregisters the listener so it stops writing into a disposed field.
        onDispose { eliberat() }
    }

    // 46.dp matches the height of a non-compact category chip.
    Surface(
        modifier = modifier.height(46.dp),
        shape = FormaButon,
        color = MaterialTheme.colorScheme.surfaceVariant,
    ) {
        Row(modifier = Modifier.fillMaxSize(), verticalAlignment = Alignment.CenterVertically) {
            // Weight 1 gives the field all the width left after the 36.dp button.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
                // onValueChange records every edit in trimiseRecent under the same 64-entry limit
                // as trimite, so its echoes are recognized too.
                BasicTextField(
                    value = text,
                    onValueChange = { newValue ->
                        text = newValue
                        trimiseRecent.addLast(newValue.text)
                        while (trimiseRecent.size > 64) trimiseRecent.removeFirst()
                        onTextChangeState.value(newValue.text)
                    },
                    singleLine = true,
                    enabled = true,
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
                    textStyle = MaterialTheme.typography.bodyMedium.copy(
                        color = MaterialTheme.colorScheme.onSurface,
                    ),
                    keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
                    keyboardActions = KeyboardActions(onSearch = {
                        val onEnterCurent = onEnterState.value
                        if (onEnterCurent != null) onEnterCurent(text.text)
                        else {
                            onSearch(text.text)
                            dupaConfirmare()
                        }
                    }),
                )
                // The placeholder sits in the same Box as the field with the same 12.dp padding,
                // so it lines up with where typed text starts.
                if (text.text.isEmpty()) {
                    Text(
                        text = placeholder,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                        modifier = Modifier.padding(horizontal = 12.dp),
                    )
                }
            }
            // Tapping the round button searches the current text and resynchronizes, like the
            // search key without onEnter.
            Box(
                modifier = Modifier
                    .padding(end = 5.dp)
                    .size(36.dp)
                    .clip(CircleShape)
                    .background(MaterialTheme.colorScheme.primary)
                    .clickable {
                        onSearch(text.text)
                        dupaConfirmare()
                    },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    imageVector = Icons.Filled.Search,
                    contentDescription = "Caută",
                    tint = MaterialTheme.colorScheme.onPrimary,
                )
            }
        }
    }
}

/**
 * Two rows: "all" plus root categories, and below them the active root's direct children.
 */
@Composable
fun CategoryChips(
    categories: List<Category>,
    selectedId: String,
    onSelect: (String) -> Unit,
    modifier: Modifier = Modifier,
) {
    // Rândul principal: „all” și categoriile fără părinte.
    val parentChips = categories.filter { it.id == "all" || it.parentId.isEmpty() }
    // Urcă de la selecție spre categoria de nivel 1 (cel mult 10 pași).
    val traseuActiv = remember(categories, selectedId) {
        // With a (root), b (parent a), c (parent b) and c selected, the walk goes c→b→a and
        // returns "a".
        var id = selectedId
        repeat(10) {
            // An id with no matching category ends the walk and is itself used as the active root.
            val cat = categories.firstOrNull { it.id == id } ?: return@remember id
            if (cat.parentId.isEmpty()) return@remember cat.id
            id = cat.parentId
        }
        // Reached only after ten steps without hitting a root, for example on a parentId loop.
        id
    }
    // Subcategoriile directe ale categoriei active; rândul lor e desfăcut implicit
    // la fiecare schimbare a categoriei active.
    val subcategorii = categories.filter { it.parentId == traseuActiv }
    // Keyed on the active root, so switching to another root starts the sub-row expanded.
    val expanded = remember(traseuActiv) { mutableStateOf(true) }
    Column(modifier = modifier.fillMaxWidth()) {
        LazyRow(
            modifier = Modifier.fillMaxWidth(),
            contentPadding = PaddingValues(horizontal = 18.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Category ids serve as LazyRow keys, so they must be unique in this list.
            items(parentChips, key = { it.id }) { cat ->
                val underActive = cat.id == traseuActiv
                // Tapping the already-active root both reselects it and toggles the sub-row.
                ChipCategorie(
                    text = cat.name,
                    color = tileColor(cat.id.hashCode()),
                    selected = cat.id == selectedId,
                    highlighted = underActive,
                    showIcon = underActive, // săgeata doar la categoria activă
                    onClick = { onSelect(cat.id); if (underActive) expanded.value = !expanded.value },
                    expanded = expanded.value,
                )
            }
        }
        // Rândul de subcategorii, sub cel principal.
        if (subcategorii.isNotEmpty() && expanded.value) {
            // Start padding 34.dp indents this row under the 18.dp main row.
            LazyRow(
                modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                contentPadding = PaddingValues(start = 34.dp, end = 18.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                // The active root repeats at the head of the sub-row so it can be selected back
                // after a child; a missing entry shows "Catalog".
                item(key = "parinte") {
                    val parinte = categories.firstOrNull { it.id == traseuActiv }
                    // Uses the same hashCode seed as the main row, so both chips share a color.
                    ChipCategorie(
                        text = parinte?.name ?: "Catalog",
                        color = tileColor(traseuActiv.hashCode()),
                        selected = traseuActiv == selectedId,
                        highlighted = false,
                        showIcon = false,
                        onClick = { onSelect(traseuActiv) },
                        compact = true,
                    )
                }
                // Each child's color comes from its own id, independent of the parent's.
                items(subcategorii, key = { it.id }) { cat ->
                    ChipCategorie(
                        text = cat.name,
                        color = tileColor(cat.id.hashCode()),
                        selected = cat.id == selectedId,
                        highlighted = false,
                        showIcon = false,
                        onClick = { onSelect(cat.id) },
                        compact = true,
                    )
                }
            }
        }
    }
}

/**
 * A null color falls back to the theme primary for the fill and the highlighted outline.
 */
@Composable
internal fun ChipCategorie(text: String, color: Color?, selected: Boolean, highlighted: Boolean,
                          showIcon: Boolean, onClick: () -> Unit, compact: Boolean = false,
                          expanded: Boolean = false) {
    val shape = FormaButon
    // Only highlighted chips take the category color as outline; the rest use the theme outline.
    val contur = if (highlighted) color ?: MaterialTheme.colorScheme.primary
                 else MaterialTheme.colorScheme.outline
    val colors = FilterChipDefaults.filterChipColors(
        containerColor = MaterialTheme.colorScheme.surface,
        labelColor = MaterialTheme.colorScheme.onSurface,
        selectedContainerColor = color ?: MaterialTheme.colorScheme.primary,
        selectedLabelColor = MaterialTheme.colorScheme.onPrimary,
        selectedTrailingIconColor = MaterialTheme.colorScheme.onPrimary,
    )
    // Grosimea conturului urmează evidențierea, nu selecția.
    val border = FilterChipDefaults.filterChipBorder(
        enabled = true,
        selected = selected,
        borderColor = contur,
        borderWidth = if (highlighted) 2.dp else (1.5).dp,
    )
    // The arrow appears only when showIcon is set and points up while the sub-row is expanded.
    FilterChip(
        selected = selected,
        onClick = onClick,
        shape = shape,
        colors = colors,
        border = border,
        trailingIcon = if (showIcon) ({
            // The content description switches with the arrow so accessibility text matches the
            // action a tap performs.
            Icon(
                imageVector = if (expanded) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                contentDescription = if (expanded) "Ascunde subcategoriile" else "Arată subcategoriile",
                modifier = Modifier.size(18.dp),
            )
        }) else null,
        modifier = Modifier.height(if (compact) 40.dp else 46.dp),
        label = {
            Text(
                text = text,
                maxLines = 1,
                style = if (compact) MaterialTheme.typography.labelMedium
                        else MaterialTheme.typography.labelLarge,
            )
        },
    )
}

/**
 * uppercase() here is locale-independent, so the label is the same on every device language.
 */
@Composable
fun SectionLabel(text: String, modifier: Modifier = Modifier) {
    Text(
        text = text.uppercase(),
        modifier = modifier,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.labelSmall,
    )
}

@Composable
fun SpacedColumn(modifier: Modifier = Modifier, spacing: Dp = 8.dp, content: @Composable ColumnScope.() -> Unit) {
    // Places a fixed gap, 8.dp by default, between children but not around them.
    Column(verticalArrangement = Arrangement.spacedBy(spacing), modifier = modifier, content = content)
}
