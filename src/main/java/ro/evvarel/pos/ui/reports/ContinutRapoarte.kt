/*
 * Holds fixed pieces of a reports list as composable lambdas with a LazyItemScope receiver, so
 * each can serve directly as a lazy list item's content. They make two sections, sales and
 * deletions, each with a heading and an empty-state line, plus a deletions note and a closing
 * spacer.
 */
package ro.evvarel.pos.ui.reports

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ro.evvarel.pos.ui.common.SectionLabel

internal object ContinutRapoarte {
    /**
     * The 18 dp top padding is smaller than the deletions heading's 26 dp, which sets the second
     * section further apart.
     */
    internal val titluVanzari: @Composable (LazyItemScope.() -> Unit) = {
        SectionLabel(
            text = "Vânzări",
            modifier = Modifier.padding(top = 18.dp, bottom = 8.dp),
        )
    }

    internal val golVanzari: @Composable (LazyItemScope.() -> Unit) = {
        Gol("Nicio vânzare înregistrată încă.")
    }

    internal val titluStergeri: @Composable (LazyItemScope.() -> Unit) = {
        SectionLabel(
            text = "Ștergeri și goliri",
            modifier = Modifier.padding(top = 26.dp, bottom = 8.dp),
        )
    }

    /**
     * Small onSurfaceVariant text keeps this note visually below the heading.
     */
    internal val explicatieStergeri: @Composable (LazyItemScope.() -> Unit) = {
        Text(
            text = "Ce a fost scos dintr-un bon înainte de încasare. Aici se explică, de obicei, " +
                "diferența dintre total și sertar.",
            modifier = Modifier.padding(bottom = 8.dp),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall,
        )
    }

    internal val golStergeri: @Composable (LazyItemScope.() -> Unit) = {
        Gol("Nicio ștergere.")
    }

    /**
     * An empty Text with 24 dp bottom padding leaves space after the last item.
     */
    internal val spatiuFinal: @Composable (LazyItemScope.() -> Unit) = {
        Text(text = "", modifier = Modifier.padding(bottom = 24.dp))
    }
}
