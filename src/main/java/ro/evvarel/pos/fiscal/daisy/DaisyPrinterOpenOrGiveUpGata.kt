/*
 * Suspends until the given open attempt completes and returns its Result.
 */
package ro.evvarel.pos.fiscal.daisy

import kotlinx.coroutines.Deferred

internal suspend fun gata(deschidere: Deferred<Result<Unit>>): Result<Unit> {
    return deschidere.await()
}
