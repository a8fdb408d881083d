package ro.evvarel.pos.ui.common

import androidx.compose.foundation.Image
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import ro.evvarel.pos.R

/**
 * Logo 1ClickPOS, ales automat după luminozitatea fundalului:
 * - fundal deschis -> logo_1click
 * - fundal întunecat -> logo_1click_dark
 * Override explicit cu [useLightLogo] dacă nevoie.
 */
@Composable
fun Logo1Click(
    modifier: Modifier = Modifier,
    description: String = "1ClickPOS",
    useLightLogo: Boolean? = null,
) {
    // An explicit useLightLogo overrides the theme. Otherwise, a background luminance above 0.5
    // (on a 0 to 1 scale) picks the light logo, so exactly 0.5 gets the dark one.
    val isLight = useLightLogo ?: (MaterialTheme.colorScheme.background.luminance() > 0.5f)
    Image(
        painter = painterResource(if (isLight) R.drawable.logo_1click else R.drawable.logo_1click_dark),
        contentDescription = description,
        modifier = modifier,
        contentScale = ContentScale.Fit,
    )
}
