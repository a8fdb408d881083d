package ro.evvarel.pos.ui.sala

/** Ce reprezinta fiecare element din harta salii. */
private enum class Glifa { PATRATA, DREPTUNGHI, ROTUNDA, PERETE, USA, SCARA, BAR, TEXT }
