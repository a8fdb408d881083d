package ro.evvarel.pos.ui.common

import androidx.compose.runtime.MutableState

import ro.evvarel.pos.net.Anaf
import ro.evvarel.pos.net.ClientFactura
import ro.evvarel.pos.net.FirmaAnaf
import ro.evvarel.pos.net.NetError
import ro.evvarel.pos.net.NetResult

// Interogare ANAF (doar CUI-ul) + completare câmpuri.
private suspend fun lookupAnaf(
    cui: String,
    clientState: MutableState<ClientFactura>,
    anafMesajState: MutableState<String?>,
    anafCautaState: MutableState<Boolean>,
) {
    // The when covers Success and Failure. On Failure the client fields stay untouched and only
    // the error message is shown.
    when (val r = Anaf.cauta(cui)) {
        is NetResult.Success -> {
            val f: FirmaAnaf = r.value
            // copy keeps every field not listed here, so the other client fields survive the
            // lookup.
            clientState.value = clientState.value.copy(
                // Umple doar câmpurile GOALE — ce a tastat operatorul rămâne.
                nume = clientState.value.nume.ifBlank { f.nume },
                nrReg = clientState.value.nrReg.ifBlank { f.nrRegCom },
                sediu = clientState.value.sediu.ifBlank { f.adresa },
                judet = clientState.value.judet.ifBlank { f.judet },
                oras = clientState.value.oras.ifBlank { f.oras },
            )
            // Avertizare doar când firma are probleme la ANAF.
            anafMesajState.value =
                if (f.areProbleme) "Atenție: firma e ${f.stare} la ANAF." else null
        }

        is NetResult.Failure -> anafMesajState.value = r.error.message
    }
    // Runs after either branch, so the spinner always stops once a result arrives.
    anafCautaState.value = false
}

/** Căutarea firmei după CUI pentru dialogul de plată, prin [Anaf], cu rezultatul pe cazuri. */
class ClientAnaf(private val url: String) {
    sealed interface ResultatCautare {
        data class Gasit(val firma: FirmaAnaf) : ResultatCautare
        data object Negasit : ResultatCautare
        data object PrinModem : ResultatCautare
        data object CerereInvalida : ResultatCautare
    }

    suspend fun cauta(cui: String): ResultatCautare = when (val r = Anaf.cauta(cui, url)) {
        is NetResult.Success -> ResultatCautare.Gasit(r.value)
        // Un CUI fără cifre sau prea lung nu pleacă la ANAF; fără legătură → se tastează manual.
        is NetResult.Failure -> when (r.error.kind) {
            NetError.Kind.NOT_CONFIGURED -> ResultatCautare.CerereInvalida
            NetError.Kind.NETWORK, NetError.Kind.UNKNOWN -> ResultatCautare.PrinModem
            NetError.Kind.SERVER, NetError.Kind.AUTH -> ResultatCautare.Negasit
        }
    }
}
