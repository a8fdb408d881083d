/*
 * Renders the phone layout's receipt sheet inside an animated visibility: a fixed-height dimmed
 * strip on top and a rounded surface below that fills the rest and hosts TelefonLayoutBody. The
 * class creates no state of its own; it holds the caller's MutableState flags and callbacks and
 * passes them on unchanged, so changes made here or in the body reach every other reader of the
 * same state objects. Closing the sheet only sets bonDeschis to false and leaves hiding it to
 * whoever reads that flag.
 */
package ro.evvarel.pos.ui.layouts

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import ro.evvarel.pos.PosUiState
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.data.CartTotals
import ro.evvarel.pos.ui.PosActions
import ro.evvarel.pos.ui.theme.PosStatusColors

/**
 * Each MutableState here is owned by the caller and shared by reference, so a write from this
 * sheet or from TelefonLayoutBody is seen by every other composable reading it.
 */
internal class TelefonLayoutAnimatedContent(private val bonDeschis: MutableState<Boolean>, private val masa: ContextMasa, private val state: PosUiState, private val actions: PosActions, private val config: PosConfig, private val totals: CartTotals, private val modStergere: MutableState<Boolean>, private val liniaDeSters: MutableState<Long?>, private val alegeStergerea: MutableState<Boolean>, private val status: PosStatusColors, private val discount: MutableState<Boolean>, private val incaseaza: MutableState<Boolean>) {
    /**
     * Takes an AnimatedVisibilityScope, so it is meant to be called from animated-visibility
     * content; the column fills whatever space that content gets.
     */
    @Composable
    operator fun invoke(animatedVisibilityScope: AnimatedVisibilityScope) {
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Remembered so the same source survives recomposition; with indication = null,
            // tapping the strip shows no ripple.
            val interactionSource = remember { MutableInteractionSource() }
            // Dimmed strip above the sheet; tapping it closes the receipt
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp)
                    .background(Color(0x7315201F))
                    .clickable(
                        interactionSource = interactionSource,
                        indication = null
                    ) { bonDeschis.value = false }
            )
            // weight(1f) gives the sheet all the height left below the 56 dp strip; only the top
            // corners are rounded, so the bottom edge stays square.
            Surface(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                shape = RoundedCornerShape(topStart = 22.dp, topEnd = 22.dp),
                color = MaterialTheme.colorScheme.surface,
                shadowElevation = 12.dp
            ) {
                // Arguments are positional. bonDeschis goes sixth here, not first as in this
                // class's constructor, so keep this order in step with TelefonLayoutBody's
                // parameters.
                TelefonLayoutBody(
                    masa,
                    state,
                    actions,
                    config,
                    totals,
                    bonDeschis,
                    modStergere,
                    liniaDeSters,
                    alegeStergerea,
                    status,
                    discount,
                    incaseaza
                )
            }
        }
    }
}
