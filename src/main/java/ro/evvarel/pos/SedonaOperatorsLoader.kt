package ro.evvarel.pos

import ro.evvarel.pos.net.ApiClient
import ro.evvarel.pos.net.ApiLog
import ro.evvarel.pos.net.ApiSettings
import ro.evvarel.pos.net.Backend
import ro.evvarel.pos.net.BackendGestiune
import ro.evvarel.pos.net.NetResult

/** Încarcă lista de casieri de pe serverul SedonaRetail; dacă backend-ul
 *  nu e încă cunoscut, îl află mai întâi. */
internal suspend fun PosViewModel.loadSedonaOperators(api: ApiSettings) {
    val client = ApiClient(api)
    // Detection runs only while the backend is unknown; its failure leaves the operator list
    // untouched.
    if (!BackendGestiune.cunoscut) {
        val det = client.aflaBackend()
        if (det is NetResult.Failure) {
            _eroareOperatoriSedona.value = "Serverul nu răspunde: ${det.error.message}"
            return   // fără răspuns valid despre backend, nu pornim nimic
        }
    }
    // Casierii există doar pe backend-ul SedonaRetail.
    if (BackendGestiune.curent.value != Backend.SEDONA) {
        // Unlike a fetch failure, a non-Sedona backend clears the list so no stale cashiers stay.
        _operatoriSedona.value = emptyList()
        _eroareOperatoriSedona.value = "Serverul nu lucrează cu SedonaRetail " +
            "(are ${BackendGestiune.curent.value.eticheta}), deci n-are casieri de dat."
        return
    }
    when (val result = client.fetchOperatori()) {
        is NetResult.Success -> {
            // An empty success still replaces the old list.
            _operatoriSedona.value = result.value
            // Lista goală e și ea raportată ca mesaj
            _eroareOperatoriSedona.value =
                if (result.value.isEmpty()) "SedonaRetail n-are niciun casier activ." else null
        }
        is NetResult.Failure -> {
            // Eșecul lasă lista veche neschimbată; se afișează doar motivul.
            ApiLog.add("operatorii Sedona n-au putut fi citiți: ${result.error.message}")
            _eroareOperatoriSedona.value = result.error.message
        }
    }
}
