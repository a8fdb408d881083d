/*
 * Wraps two 18 dp icons in the same brown tint, a USB symbol and a refresh symbol, as composable
 * lambdas with a RowScope receiver. A singleton object holds each one as a Function3 value, so
 * row-building code reuses the same instances instead of creating new lambdas.
 */
package ro.evvarel.pos.ui.settings

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Usb
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp

// Shared composable row content for the USB settings fields.
private val usbIcon: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Filled.Usb,
        contentDescription = "List",
        modifier = Modifier.size(18.dp),
        tint = Color(0xFF5D503F)
    )
}

/**
 * Uses the same size and tint as usbIcon, so both icons match when placed in one row.
 */
private val refreshIcon: @Composable RowScope.() -> Unit = {
    Icon(
        imageVector = Icons.Filled.Refresh,
        contentDescription = "Refresh",
        modifier = Modifier.size(18.dp),
        tint = Color(0xFF5D503F)
    )
}

/**
 * The suppression covers the casts below, which the compiler cannot check at run time.
 */
@Suppress("UNCHECKED_CAST")
internal object `ComposableSingletons$UsbFieldsKt` {
    /**
     * Each value is created once, when the object is first used, and stays the same afterwards.
     */
    internal val lambda_1: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        608850950,
        false,
        usbIcon
    ) as Function3<RowScope, Composer, Int, Unit>

    internal val lambda_2: Function3<RowScope, Composer, Int, Unit> = composableLambdaInstance(
        434175727,
        false,
        refreshIcon
    ) as Function3<RowScope, Composer, Int, Unit>
}
