/*
 * Describes a failed network call by kind, message and optional cause; only NETWORK and UNKNOWN
 * kinds count as retryable.
 */
package ro.evvarel.pos.net

data class NetError(
    val kind: Kind,
    val message: String,
    val cause: Throwable? = null,
) {
    fun isRetryable(): Boolean = kind == Kind.NETWORK || kind == Kind.UNKNOWN

    enum class Kind { NOT_CONFIGURED, NETWORK, AUTH, SERVER, UNKNOWN }
}
