/*
 * Draws a full-width, tappable license warning strip from a LicenseUi state, or nothing when that
 * state has no warning. Colors come from the Material theme: tertiary colors when the license
 * expires soon and error colors otherwise. The text comes from the private mesaj helper, and a tap
 * calls the caller's onApasa.
 */
package ro.evvarel.pos.ui.license

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ro.evvarel.pos.license.LicenseStage
import ro.evvarel.pos.license.LicenseUi

/**
 * Banner-ul licenței: afișat doar când starea are un avertisment.
 */
@Composable
fun LicenseBanner(
    stare: LicenseUi,
    onApasa: () -> Unit,
    modifier: Modifier = Modifier,
) {
    // Returning here draws nothing, so callers can place the banner without checking the state
    // first.
    if (!stare.areAvertisment) return

    val esteExpiraCurand = stare.faza == LicenseStage.EXPIRA_CURAND

    // Every stage other than EXPIRA_CURAND, including GRATIE and CEAS_SUSPECT, gets the error
    // palette.
    val culoareFundal = if (esteExpiraCurand) {
        MaterialTheme.colorScheme.tertiaryContainer
    } else {
        MaterialTheme.colorScheme.errorContainer
    }
    val culoareText = if (esteExpiraCurand) {
        MaterialTheme.colorScheme.onTertiaryContainer
    } else {
        MaterialTheme.colorScheme.onErrorContainer
    }
    val mesaj = mesaj(stare)

    // clickable sits before padding, so the padded area is part of the tap target too.
    val mesajBanner = modifier
        .fillMaxWidth()
        .background(culoareFundal)
        .clickable(onClick = onApasa)
        .padding(horizontal = 16.dp, vertical = 10.dp)

    Row(
        modifier = mesajBanner,
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = mesaj,
            color = culoareText,
            style = MaterialTheme.typography.bodyMedium,
        )
    }
}

/**
 * Builds the text from the stage; any stage not listed maps to an empty string.
 */
private fun mesaj(stare: LicenseUi): String = when (stare.faza) {
    LicenseStage.EXPIRA_CURAND -> when {
        // Zero or negative days both read as today; for example, 1 gives the tomorrow text and 5
        // gives "în 5 zile".
        stare.zileRamase <= 0L -> "Licența expiră astăzi. Contactează furnizorul."
        stare.zileRamase == 1L -> "Licența expiră mâine. Contactează furnizorul."
        else -> "Licența expiră în ${stare.zileRamase} zile. Contactează furnizorul."
    }
    LicenseStage.GRATIE -> "Licența a expirat. Vânzarea merge încă puțin, " +
        "dar Setările sunt blocate. Reînnoiește licența."
    LicenseStage.CEAS_SUSPECT -> "Data tabletei a fost dată înapoi. Corecteaz-o " +
        "din setările Android — altfel bonurile pleacă spre gestiune cu data greșită."
    else -> ""
}
