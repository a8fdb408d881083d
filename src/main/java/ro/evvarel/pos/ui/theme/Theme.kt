/*
 * Supplies the app's Compose theme, where one dark-mode flag picks both a Material 3 color scheme
 * and a matching set of status colors, so the two always switch together. PosTheme provides the
 * status set through a composition local and then wraps content in MaterialTheme with the chosen
 * scheme and PosTypography. Composables below it read status colors via
 * LocalPosStatusColors.current and standard roles via MaterialTheme.colorScheme.
 */
package ro.evvarel.pos.ui.theme

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Color

/**
 * The seven arguments are positional, so their order must follow PosStatusColors' parameter order,
 * and DarkStatus must list its values in that same order.
 */
val LightStatus = PosStatusColors(
    Color(0xFF12855F),
    Color.White,
    Color(0xFFDCF5E6),
    Color(0xFF0A5B34),
    Color(0xFFC77700),
    Color(0xFFFDF0DA),
    Color(0xFF6B4200),
)

/**
 * Used only when darkTheme is true; each position matches the same position in LightStatus.
 */
val DarkStatus = PosStatusColors(
    Color(0xFF3DD68C),
    Color(0xFF00341C),
    Color(0xFF123626),
    Color(0xFFA8EFCC),
    Color(0xFFE8A33D),
    Color(0xFF3A2B12),
    Color(0xFFFFDDA8),
)

/**
 * Private, so screens reach it only through MaterialTheme.colorScheme inside PosTheme; any role
 * not set here keeps lightColorScheme's default.
 */
private val LightColors =
    lightColorScheme(
        primary = Color(0xFF0E7C66),
        onPrimary = Color(0xFFFFFFFF),
        primaryContainer = Color(0xFFC8EDE0),
        onPrimaryContainer = Color(0xFF04352A),
        inversePrimary = Color(0xFF5DCAA5),
        secondary = Color(0xFF4C5B5A),
        secondaryContainer = Color(0xFFDCE8E4),
        onSecondaryContainer = Color(0xFF17302B),
        background = Color(0xFFE6EAEE),
        onBackground = Color(0xFF15201F),
        surface = Color(0xFFFFFFFF),
        onSurface = Color(0xFF15201F),
        surfaceVariant = Color(0xFFF0F2F5),
        onSurfaceVariant = Color(0xFF5E6A72),
        inverseSurface = Color(0xFF29332F),
        inverseOnSurface = Color(0xFFEFF3F1),
        error = Color(0xFFD0342C),
        errorContainer = Color(0xFFFBE3E1),
        onErrorContainer = Color(0xFF6B0F0A),
        outline = Color(0xFFC2C9D1),
        outlineVariant = Color(0xFFDCE1E7),
        scrim = Color(0xFF000000),
        surfaceBright = Color(0xFFFFFFFF),
        surfaceDim = Color(0xFFDBE0E5),
        surfaceContainer = Color(0xFFFFFFFF),
        surfaceContainerHigh = Color(0xFFFFFFFF),
        surfaceContainerHighest = Color(0xFFF0F2F5),
        surfaceContainerLow = Color(0xFFFFFFFF),
        surfaceContainerLowest = Color(0xFFFFFFFF),
    )

/**
 * Dark scheme chosen by the same flag as DarkStatus; roles not set here keep darkColorScheme's
 * defaults.
 */
private val DarkColors =
    darkColorScheme(
        primary = Color(0xFF5DCAA5),
        onPrimary = Color(0xFF043025),
        primaryContainer = Color(0xFF0F5044),
        onPrimaryContainer = Color(0xFFBCEEDD),
        inversePrimary = Color(0xFF0E7C66),
        secondary = Color(0xFF9BAAA6),
        secondaryContainer = Color(0xFF25332F),
        onSecondaryContainer = Color(0xFFDEEAE6),
        background = Color(0xFF0E1211),
        onBackground = Color(0xFFE6ECEA),
        surface = Color(0xFF181D1C),
        onSurface = Color(0xFFE6ECEA),
        surfaceVariant = Color(0xFF222927),
        onSurfaceVariant = Color(0xFF9BAAA6),
        inverseSurface = Color(0xFFE6ECEA),
        inverseOnSurface = Color(0xFF15201F),
        error = Color(0xFFFF6B61),
        errorContainer = Color(0xFF3B1B18),
        onErrorContainer = Color(0xFFFFD9D5),
        outline = Color(0xFF3B4643),
        outlineVariant = Color(0xFF2B3432),
        scrim = Color(0xFF000000),
        surfaceBright = Color(0xFF353C39),
        surfaceDim = Color(0xFF0E1211),
        surfaceContainer = Color(0xFF1B211F),
        surfaceContainerHigh = Color(0xFF232927),
        surfaceContainerHighest = Color(0xFF2B322F),
        surfaceContainerLow = Color(0xFF151A19),
        surfaceContainerLowest = Color(0xFF0A0E0D),
    )

/**
 * LightStatus is returned when this is read outside any PosTheme. Being static, a new provided
 * value recomposes the whole provided subtree instead of tracking individual readers, which fits a
 * value that changes only when the theme flips.
 */
val LocalPosStatusColors = staticCompositionLocalOf { LightStatus }

/**
 * darkTheme defaults to the system setting; pass it explicitly to force one mode, for example in a
 * preview.
 */
@Composable
fun PosTheme(
    darkTheme: Boolean = isSystemInDarkTheme(),
    content: @Composable () -> Unit,
) {
    val statusColors = if (darkTheme) DarkStatus else LightStatus

    // MaterialTheme is nested inside the provider, so content sees both the status colors and the
    // Material scheme.
    CompositionLocalProvider(LocalPosStatusColors provides statusColors) {
        MaterialTheme(
            colorScheme = if (darkTheme) DarkColors else LightColors,
            typography = PosTypography,
            content = content,
        )
    }
}
