package ro.evvarel.pos.data.sala

import android.content.Context
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.withContext
import org.json.JSONObject
import java.io.File

/**
 * Persistă [PlanSala] ca JSON în filesDir.
 *
 * Scrierea trece printr-un fişier .tmp redenumit apoi peste cel final. Un plan
 * care nu se poate citi se ignoră şi rămâne planul curent.
 */
class PlanSalaStore(context: Context) {

    private val fisier = File(context.applicationContext.filesDir, "plan-sala.json")

    /**
     * The starting plan stays until incarca reads a file successfully.
     */
    private val _plan = MutableStateFlow(PlanSala.implicit())
    val plan: StateFlow<PlanSala> = _plan.asStateFlow()

    suspend fun incarca(): Unit = withContext(Dispatchers.IO) {
        if (!fisier.isFile) return@withContext
        runCatching { PlanSala.dinJson(JSONObject(fisier.readText())) }
            .onSuccess { _plan.value = it }
    }

    suspend fun salveaza(plan: PlanSala) {
        // Observers see the new plan before the write, and even when it throws.
        _plan.value = plan
        withContext(Dispatchers.IO) {
            val tmp = File(fisier.parentFile, "${fisier.name}.tmp")
            tmp.writeText(plan.toJson().toString())
            // When the rename over an existing file fails, the old file is deleted and the rename
            // is tried once more.
            if (!tmp.renameTo(fisier)) {
                fisier.delete()
                tmp.renameTo(fisier)
            }
        }
    }
}
