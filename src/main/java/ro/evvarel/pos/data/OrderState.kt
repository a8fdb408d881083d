package ro.evvarel.pos.data

/** Starea notei de comandă. */
enum class OrderState { FREE, OPEN, SENT_TO_KITCHEN, TO_PAY, LATE }
