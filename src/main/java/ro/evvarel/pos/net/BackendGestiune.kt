package ro.evvarel.pos.net

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Backend-ul de gestiune curent (vezi [Backend]), ţinut în memorie.
 */
object BackendGestiune {
    /**
     * Starts unknown. uita goes back to this state without writing to the log.
     */
    private val _curent = MutableStateFlow(Backend.NECUNOSCUT)
    val curent: StateFlow<Backend> = _curent.asStateFlow()

    /** True din momentul în care familia e cunoscută. */
    val cunoscut: Boolean get() = _curent.value != Backend.NECUNOSCUT

    /**
     * Retine familia backend-ului; schimbarea se notează în jurnal.
     */
    fun retine(backend: Backend) {
        // Setting the same value again returns here, so the log records only real changes.
        if (_curent.value == backend) return
        ApiLog.add("backend gestiune: ${backend.eticheta}")
        _curent.value = backend
    }

    /** Uita backend-ul. */
    fun uita() { _curent.value = Backend.NECUNOSCUT }
}
