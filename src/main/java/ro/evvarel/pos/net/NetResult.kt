/*
 * Carries either a call's value or its NetError; Failure is typed with Nothing, so it fits any
 * result type.
 */
package ro.evvarel.pos.net

sealed interface NetResult<out T> {
    data class Success<T>(val value: T) : NetResult<T>
    data class Failure(val error: NetError) : NetResult<Nothing>
}
