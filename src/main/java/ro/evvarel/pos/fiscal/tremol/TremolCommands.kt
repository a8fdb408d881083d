/*
 * Holds the command codes as compile-time Int constants. All of them lie between 0x20 and 0x7C, so
 * each one fits in a single byte.
 */
package ro.evvarel.pos.fiscal.tremol

/** Codurile de comandă de bază. */
object TremolCommands {
    const val STATUS = 0x20
    const val VERSION = 0x21
    const val OPEN_RECEIPT = 0x30
    const val SELL_WITH_VAT = 0x31
    const val SUBTOTAL = 0x33
    const val PAYMENT = 0x35
    const val CASH_PAY_CLOSE = 0x36
    const val PRINT_TEXT = 0x37
    const val CLOSE_RECEIPT = 0x38
    const val CANCEL_RECEIPT = 0x39
    /**
     * The two non-fiscal codes sit just below the 0x30 receipt block.
     */
    const val OPEN_NON_FISCAL = 0x2E
    const val CLOSE_NON_FISCAL = 0x2F
    const val CASH_IN_OUT = 0x3B
    const val PRINT_DAILY_REPORT = 0x7C
    const val READ_OPERATOR = 0x6A
    const val PROG_OPERATOR = 0x4A
    const val READ_LAST_RECEIPT_NUM = 0x71
}
