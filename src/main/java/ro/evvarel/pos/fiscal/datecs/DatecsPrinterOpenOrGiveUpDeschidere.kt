package ro.evvarel.pos.fiscal.datecs

import kotlin.Result

import ro.evvarel.pos.fiscal.tremol.TremolTransport

/** Deschide portul și întoarce rezultatul deschiderii în loc să arunce. */
internal fun openTransport(transport: TremolTransport): Result<Unit> =
    runCatching { transport.open() }
