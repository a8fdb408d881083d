package ro.evvarel.pos

import kotlinx.coroutines.flow.FlowCollector
import ro.evvarel.pos.net.ApiSettings

private class PairedCollector(private val model: PosViewModel) : FlowCollector<ApiSettings> {
    /**
     * Runs on every paired emission it receives; the settings value itself is not read.
     */
    override suspend fun emit(settings: ApiSettings) {
        // Dupa imperechere: sincronizeaza catalogul si trimite imediat outbox-ul.
        model.syncCatalog(silent = false)
        model.flushOutbox(silent = false)
    }
}
