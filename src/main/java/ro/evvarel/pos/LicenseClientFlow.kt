package ro.evvarel.pos

import ro.evvarel.pos.license.LicenseState
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Wrapper peste `Flow<LicenseState>` care emite doar numele
 *  clientului licențiat curent. */
class LicenseClientFlow(
    private val upstream: Flow<LicenseState>,
) : Flow<String> {

    override suspend fun collect(collector: FlowCollector<String>) {
        // Each upstream state gives one emission, even when the client name repeats.
        upstream.collect(LicenseClientCollector(collector))
    }
}
