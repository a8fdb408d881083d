package ro.evvarel.pos.ui.common

import android.content.Context

import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

import ro.evvarel.pos.data.PozeProduse

/**
 * Poza unui produs, luată din [PozeProduse], ca [ImageBitmap]; null dacă produsul nu are poză.
 */
suspend fun pozaProdusBitmap(context: Context, nume: String): ImageBitmap? =
    PozeProduse.bitmap(context, nume)?.asImageBitmap()
