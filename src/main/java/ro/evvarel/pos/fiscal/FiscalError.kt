package ro.evvarel.pos.fiscal

/**
 * Eroare raportată de partea de aparat fiscal. Mesajul e în română, gata de afișat.
 * [isRetryable] indică dacă o reîncercare are sens.
 */
data class FiscalError(
    val kind: Kind,
    val message: String,
    val cause: Throwable? = null
) {
    /** Problemele de legătură, de aparat sau necunoscute pot trece la o nouă încercare. */
    val isRetryable: Boolean
        get() = kind == Kind.CONNECTION || kind == Kind.DEVICE || kind == Kind.UNKNOWN

    /**
     * Only CONNECTION, DEVICE and UNKNOWN count as retryable; a new kind is final unless
     * isRetryable lists it.
     */
    enum class Kind {
        DISABLED,
        NOT_CONFIGURED,
        SERVER_MISSING,
        SERVER_OUTDATED,
        CONNECTION,
        DEVICE,
        UNKNOWN;
    }
}
