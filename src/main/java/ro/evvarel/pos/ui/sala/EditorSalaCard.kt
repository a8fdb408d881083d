/*
 * Edits a room floor plan in settings. Chip rows pick or add zones, buttons add objects and act on
 * the current selection, and a canvas turns touch gestures into plan coordinates for an editor
 * object. The editor owns the plan while this card lives; the card reads its zone, selection and
 * selection rectangle to draw them. Each gesture reaches the editor as one press, any number of
 * drags while the finger stays down, and then one release.
 */
package ro.evvarel.pos.ui.sala

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import ro.evvarel.pos.data.sala.FelObiect
import ro.evvarel.pos.data.sala.PlanSala
import ro.evvarel.pos.ui.common.PosOutlinedButton
import ro.evvarel.pos.ui.common.RandButoane

/**
 * Private to this file, so only code in this file can use it.
 */
private const val SPATIU_MINIM = 20f

/**
 * Editorul planului sălii din Setări: zonele, harta (atingere = alegere, tragere = mutare sau
 * redimensionare de pe mâner, pe gol = selecție cu dreptunghi) și butoanele de adăugare, rotire,
 * mărire, aliniere și ștergere. Fiecare schimbare ajunge la [onSalveaza].
 */
@Composable
fun EditorSalaCard(plan: PlanSala, onSalveaza: (PlanSala) -> Unit) {
    // There is no remember key: the editor is built once from the first plan and onSalveaza, and
    // later arguments do not replace it.
    val editor = remember { EditorSala(plan, onSalveaza) }
    val culori = culoriSala()
    val masura = rememberTextMeasurer()
    // Stays zero until the canvas is measured; onSizeChanged updates it.
    var marime by remember { mutableStateOf(IntSize.Zero) }
    // Rebuilt only when the canvas size changes; it converts touch positions into plan
    // coordinates.
    val scara = remember(marime) { ScaraPlan.potrivita(marime.width.toFloat(), marime.height.toFloat()) }
    Card(Modifier.fillMaxWidth()) {
        Column(Modifier.padding(16.dp)) {
            Text("Planul sălii", style = MaterialTheme.typography.titleMedium)
            RandButoane {
                editor.plan.zone.forEach { z ->
                    FilterChip(selected = z.id == editor.zonaId, onClick = { editor.alegeZona(z.id) }, label = { Text(z.nume) })
                }
                PosOutlinedButton({ editor.adaugaZona() }) { Text("Zonă nouă") }
            }
            RandButoane {
                PosOutlinedButton({ editor.adauga(FelObiect.MASA) }) { Text("Masă") }
                PosOutlinedButton({ editor.adauga(FelObiect.PERETE) }) { Text("Perete") }
                PosOutlinedButton({ editor.adauga(FelObiect.USA) }) { Text("Ușă") }
                FilterChip(selected = editor.multi, onClick = { editor.multi = !editor.multi }, label = { Text("Selecție multiplă") })
            }
            // Read once per composition; the button callbacks act on this list.
            val alese = editor.alese
            if (alese.isNotEmpty()) {
                RandButoane {
                    PosOutlinedButton({ alese.forEach { editor.rotesteObiect(it) } }) { Text("Rotește") }
                    // SPATIU_MINIM is 20, so each selected object grows by 20 in width and in
                    // height; Micșorează passes −20.
                    PosOutlinedButton({ alese.forEach { editor.redimensioneaza(it, SPATIU_MINIM.toInt(), SPATIU_MINIM.toInt()) } }) { Text("Mărește") }
                    PosOutlinedButton({ alese.forEach { editor.redimensioneaza(it, -SPATIU_MINIM.toInt(), -SPATIU_MINIM.toInt()) } }) { Text("Micșorează") }
                    // Alignment needs at least two selected objects.
                    if (alese.size > 1) {
                        PosOutlinedButton({ editor.aliniaza(Aliniere.SUS) }) { Text("Aliniază sus") }
                        PosOutlinedButton({ editor.aliniaza(Aliniere.STANGA) }) { Text("Aliniază stânga") }
                    }
                    PosOutlinedButton({ editor.sterge() }) { Text("Șterge") }
                }
            }
            val zona = editor.zona
            if (zona != null) {
                // The aspect ratio keeps the canvas at 1200:760, so a canvas 600 px wide is 380 px
                // high.
                Canvas(
                    Modifier.fillMaxWidth().aspectRatio(1200f / 760f).padding(top = 8.dp).testTag("planSala")
                        .onSizeChanged { marime = it }
                        .pointerInput(scara) {
                            awaitEachGesture {
                                val jos = awaitFirstDown()
                                editor.apasa(scara.inPlan(jos.position))
                                do {
                                    val ev = awaitPointerEvent()
                                    // Only the first finger is followed; if its change is missing
                                    // from the event, the gesture ends.
                                    val ch = ev.changes.firstOrNull { it.id == jos.id } ?: break
                                    if (ch.pressed) editor.trage(scara.inPlan(ch.position))
                                } while (ch.pressed)
                                // Reached after the finger lifts or its pointer drops out of the
                                // events, so either way the press is closed by ridica.
                                editor.ridica()
                            }
                        },
                ) {
                    // The selection is passed as a set copy of the editor's selection.
                    deseneazaZona(zona, scara, culori, masura, true, editor.selectie.toSet(), dreptunghiSelectie = editor.dreptunghi)
                }
            }
        }
    }
}
