package ro.evvarel.pos.fiscal.datecs

import kotlin.Result

import kotlinx.coroutines.Deferred

/** Așteaptă ca deschiderea pornită să se termine și întoarce rezultatul ei. */
internal suspend fun awaitOpen(
    deschidere: Deferred<Result<Unit>>,
): Result<Unit> = deschidere.await()
