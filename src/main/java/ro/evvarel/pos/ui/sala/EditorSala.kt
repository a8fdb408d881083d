package ro.evvarel.pos.ui.sala

/**
 * Private to this file, so only code in this file can use it.
 */
private const val SPATIU_MINIM = 20f
