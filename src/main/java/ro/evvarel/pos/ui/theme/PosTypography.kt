package ro.evvarel.pos.ui.theme

import androidx.compose.material3.Typography

/** Tipografia aplicației: stilurile Material 3 implicite, aceleași în modul luminos și întunecat. */
val PosTypography = Typography()
