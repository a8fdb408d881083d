package ro.evvarel.pos.tiparire

import android.content.Context

import java.io.IOException
import kotlin.coroutines.cancellation.CancellationException

import ro.evvarel.pos.fiscal.FiscalLog

/** Tipărirea unei lucrări, cu rezervă la nevoie. */
class Tiparire(private val context: Context) {

    /**
     * Tipărește lucrarea pe imprimanta preferată; dacă nu răspunde, încearcă automat
     * imprimanta de rezervă. Întoarce null la succes, altfel un mesaj scurt de eroare.
     */
    suspend fun tipareste(config: ConfigTiparire, lucrare: LucrareTiparire): String? {
        val principala = config.imprimanta(lucrare.imprimantaId)
            ?: return "Imprimanta biletului nu mai există în Setări."
        // A null result means success, so only a failed attempt goes on to the backup printer.
        val eroareP = incearca(principala, lucrare)
            ?: return null   // succes, nu mai e nevoie de rezervă

        // With no backup, or a backup with the primary's id, the primary's error is returned
        // instead of retrying the same printer.
        val rezerva = config.imprimanta(lucrare.rezervaId)
            ?.takeIf { it.id != principala.id }   // rezerva trebuie să fie alta decât principala
            ?: return eroareP
        FiscalLog.add("   încerc imprimanta de rezervă „${rezerva.nume}”")
        val eroareR = incearca(rezerva, lucrare)
        // If the backup also fails, both messages are kept, the primary's first.
        return if (eroareR == null) null else "$eroareP\nNici rezerva nu răspunde: $eroareR"
    }

    /** Tipărire directă a unui bilet pe o imprimantă anume. */
    suspend fun tipareste(imp: Imprimanta, bilet: Bilet): String? =
        incearca(imp, LucrareTiparire(titlu = imp.nume, bilet = bilet, imprimantaId = imp.id))

    private suspend fun incearca(imp: Imprimanta, lucrare: LucrareTiparire): String? {
        FiscalLog.add("→ Imprimantă „${imp.nume}”: ${lucrare.titlu}")
        return try {
            val date = EscPos.codifica(lucrare.bilet, imp)
            TransportImprimanta.trimite(context, imp, date)
            FiscalLog.add("   OK")
            null
        } catch (e: IOException) {
            // mesajul e scurt pentru ecran; cauza merge în jurnal
            FiscalLog.add("   eroare: ${e.message} ${e.cause?.message.orEmpty()}")
            e.message ?: "Imprimanta nu răspunde."
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            FiscalLog.add("   eroare: $e")
            "Eroare la tipărire: ${e.message ?: e::class.java.simpleName}"
        }
    }
}
