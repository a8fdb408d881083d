package ro.evvarel.pos.ui.common

import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.unit.dp

/** Forma comună a butoanelor, câmpurilor și cheilor din aplicație. */
val FormaButon: Shape = RoundedCornerShape(12.dp)
