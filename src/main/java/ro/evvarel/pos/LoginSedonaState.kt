package ro.evvarel.pos

/** Rezultatul ultimei încercări de conectare la Sedona. */
sealed interface LoginSedonaState {
    data object Idle : LoginSedonaState
    /**
     * Working marks an attempt in progress; Idle means no attempt yet.
     */
    data object Working : LoginSedonaState
    data class Failed(val message: String) : LoginSedonaState
}
