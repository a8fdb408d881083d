/*
 * Draws one hall zone as a tappable floor plan for the sales panel. The canvas size is stored on
 * each onSizeChanged, and the ScaraPlan scale is rebuilt from it. A tap is converted into plan
 * coordinates, and the object found there is forwarded only if it is a table. The table whose
 * number equals `numar` is passed to deseneazaZona as selected. While any table is in state
 * TO_PAY, a repeating 0→1→0 pulse value is also passed in.
 */
package ro.evvarel.pos.ui.sala

import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp

import ro.evvarel.pos.data.OrderState
import ro.evvarel.pos.data.sala.ObiectSala
import ro.evvarel.pos.data.sala.ZonaSala

/**
 * Harta sălii pentru panoul de vânzare, desenată cu [deseneazaZona];
 * atinsul unei mese apelează [onMasa], iar masa cu numărul dat e
 * marcată ca selectată.
 */
@Composable
fun PlanSalaVanzare(
    zona: ZonaSala,
    infoMasa: (ObiectSala) -> InfoMasa?,
    numar: Int?,
    onMasa: (ObiectSala) -> Unit,
    modifier: Modifier = Modifier,
) {
    val culori = culoriSala()
    val masuratorText = rememberTextMeasurer()
    var marime by remember { mutableStateOf(IntSize.Zero) }
    // `marime` stays IntSize.Zero until the first onSizeChanged, so the first frame builds the
    // scale from a 0×0 area. After that, the scale is recomputed only when the measured size
    // actually changes.
    val plan = remember(marime) { ScaraPlan.potrivita(marime.width.toFloat(), marime.height.toFloat()) }

    // Atinsul citește callback-ul și zona curente prin rememberUpdatedState:
    // lambda gestului nu se reinstalează la fiecare schimbare.
    val onMasaCurent by rememberUpdatedState(onMasa)
    val zonaCurenta by rememberUpdatedState(zona)

    // The set holds at most one id, belonging to the first table whose number equals `numar`. If
    // no table matches, nothing is highlighted.
    val selectate = zona.mese.firstOrNull { it.numar == numar }?.let { setOf(it.id) } ?: emptySet()

    // Mesele cu notă de plată pulsează.
    val areDePlata = zona.mese.any { infoMasa(it)?.stare == OrderState.TO_PAY }
    // The infinite transition exists only inside this branch. When no table is TO_PAY any more,
    // its state is dropped, and the next pulse starts again from 0.
    val puls = if (areDePlata) {
        rememberInfiniteTransition(label = "nota").animateFloat(
            initialValue = 0f,
            targetValue = 1f,
            animationSpec = infiniteRepeatable(tween(900, easing = FastOutSlowInEasing), RepeatMode.Reverse),
            label = "puls",
        )
    } else null

    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(16.dp),
        color = culori.pentruZona(zona).podea,
        border = BorderStroke(1.dp, MaterialTheme.colorScheme.outlineVariant),
    ) {
        Canvas(
            Modifier
                .fillMaxSize()
                .onSizeChanged { marime = it }
                .pointerInput(plan) {
                    detectTapGestures { pos ->
                        val obiect = zonaCurenta.obiectLa(plan.inPlan(pos))
                        // Taps on empty floor or on objects that are not tables do nothing.
                        if (obiect != null && obiect.esteMasa) onMasaCurent(obiect)
                    }
                },
        ) {
            // Reading `puls.value` inside the draw lambda means each animation frame redraws only
            // the canvas. When no pulse is running, 0 is passed.
            deseneazaZona(
                zona,
                plan,
                culori,
                masuratorText,
                false,
                selectate,
                infoMasa,
                puls = puls?.value ?: 0f,
            )
        }
    }
}
