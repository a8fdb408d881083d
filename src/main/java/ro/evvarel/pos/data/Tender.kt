package ro.evvarel.pos.data

/**
 * Cum se achită bonul.
 */
enum class Tender { CARD, CASH, MOBILE, VOUCHER }
