/*
 * Draws a full-screen loading view: a logo above a thin progress bar, both centred on the theme
 * background. No progress value is passed, so the bar runs as an indeterminate animation until the
 * caller stops showing this screen. The Column wraps its children, so each width fraction below is
 * taken from the width the Box passes down.
 */
package ro.evvarel.pos.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

import ro.evvarel.pos.ui.common.Logo1Click

@Composable
fun SplashScreen(modifier: Modifier = Modifier) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        contentAlignment = Alignment.Center,
    ) {
        Column(
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // Modifiers apply in order, so the logo's width starts at 62% of the available width
            // and the 24 dp side padding is taken from inside that width.
            Logo1Click(
                modifier = Modifier
                    .fillMaxWidth(0.62f)
                    .widthIn(max = 620.dp)
                    .padding(horizontal = 24.dp),
            )
            // widthIn caps the width at 180 dp before fillMaxWidth takes 18% of it, so on any
            // screen wider than 180 dp the bar is 32.4 dp wide and 3 dp tall.
            LinearProgressIndicator(
                modifier = Modifier
                    .padding(top = 40.dp)
                    .widthIn(max = 180.dp)
                    .fillMaxWidth(0.18f)
                    .height(3.dp),
                color = Color(0xFF29ABE2),
                trackColor = MaterialTheme.colorScheme.surfaceVariant,
            )
        }
    }
}
