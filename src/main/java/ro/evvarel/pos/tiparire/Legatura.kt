package ro.evvarel.pos.tiparire

/**
 * Cum ajunge imprimanta la aplicație: rețea, USB sau Bluetooth.
 */
enum class Legatura(val titlu: String) {
    /**
     * Constant order sets the ordinals, so reordering changes them.
     */
    RETEA("Rețea"),
    USB("USB"),
    BLUETOOTH("Bluetooth"),
}
