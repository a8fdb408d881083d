package ro.evvarel.pos.fiscal.tremol

import kotlinx.coroutines.Deferred

/**
 * Opens [transport], capturing any failure in the returned [Result].
 */
internal fun openingResult(transport: TremolTransport): Result<Unit> =
    runCatching { transport.open() }

/** Waits for [opening] to complete and returns its result. */
internal suspend fun awaitFinished(opening: Deferred<Result<Unit>>): Result<Unit> =
    opening.await()
