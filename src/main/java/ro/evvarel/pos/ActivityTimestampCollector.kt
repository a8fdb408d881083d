/*
 * Stamps model.ultimaActivitate with the current epoch milliseconds on every cart-line emission;
 * the lines themselves are ignored.
 */
package ro.evvarel.pos

import kotlinx.coroutines.flow.FlowCollector
import ro.evvarel.pos.data.CartLine

private class ActivityTimestampCollector(private val model: PosViewModel) : FlowCollector<List<CartLine>> {
    override suspend fun emit(linii: List<CartLine>) {
        model.ultimaActivitate = System.currentTimeMillis()
    }
}
