/*
 * Five states for the network link: Paired and Synced carry their results, and Failed carries a
 * NetError.
 */
package ro.evvarel.pos

import ro.evvarel.pos.net.NetError

/** Pairing / sync state of the network link. */
sealed interface NetUiState {
    data object Idle : NetUiState
    data object Working : NetUiState
    data class Paired(val registerName: String, val store: String) : NetUiState
    data class Synced(val itemCount: Int, val uploaded: Int) : NetUiState
    data class Failed(val error: NetError) : NetUiState
}
