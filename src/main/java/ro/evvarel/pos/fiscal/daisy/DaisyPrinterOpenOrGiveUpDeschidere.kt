/*
 * Opens the transport, returning any thrown exception as a failed Result.
 */
package ro.evvarel.pos.fiscal.daisy

import ro.evvarel.pos.fiscal.tremol.TremolTransport

internal fun deschidere(transport: TremolTransport): Result<Unit> {
    return runCatching { transport.open() }
}
