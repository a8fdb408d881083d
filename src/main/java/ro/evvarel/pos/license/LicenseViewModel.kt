/*
 * Turns the stored license state into the license stage the UI sees, and runs the network actions
 * that change that state. `store.stare` and the `_actiune` pair (busy flag, message) are combined,
 * passed through `construieste` and exposed as `stare`. Each action sets `_actiune` to busy and
 * calls `LicenseClient`. It then writes any accepted result into the store, which flows back
 * through the same combine. The store and `_actiune` are the only state the methods share.
 */
package ro.evvarel.pos.license

import android.app.Application
import android.os.Build
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.stateIn

/**
 * Gardianul licentei: calculeaza etapa licentei din starea stocata si
 * ruleaza actiunile de activare, verificare si dezlegare.
 */
class LicenseViewModel(app: Application) : AndroidViewModel(app) {

    private val store = LicenseStore(app)

    /**
     * Falls back to an empty string both when the package lookup throws and when `versionName` is
     * null.
     */
    private val versiune = try {
        app.packageManager.getPackageInfo(app.packageName, 0).versionName
    } catch (_: Throwable) {
        ""
    } ?: ""
    /**
     * `trim` drops the edge space left when the manufacturer or the model is blank.
     */
    private val model = "${Build.MANUFACTURER} ${Build.MODEL}".trim()

    // Actiuni in desfasurare / mesaj de eroare pentru UI.
    private val _actiune = MutableStateFlow(false to null as String?)

    /**
     * Starts as a default `LicenseUi()` until the first combined value arrives. It keeps the
     * upstream alive for 5 seconds after the last collector leaves, so a brief resubscription does
     * not restart it.
     */
    val stare: StateFlow<LicenseUi> = combineaza()
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), LicenseUi())

    /**
     * Emits again whenever either source emits, and the busy flag and message always override
     * whatever `construieste` produced.
     */
    private fun combineaza() = kotlinx.coroutines.flow.combine(
        store.stare, _actiune
    ) { s, (loading, msg) ->
        construieste(s).copy(ocupat = loading, mesaj = msg)
    }

    /**
     * Rules are checked in order: no token, wrong device, revocation, then time. The current time
     * is never allowed below the highest fiscal time seen. For example, with expiry on day 0 and
     * the clock on day 3, the stage is `GRATIE` and `zileRamase` is -3, because Long division
     * truncates toward zero.
     */
    private fun construieste(s: LicenseState): LicenseUi {
        val acum = System.currentTimeMillis()
        val token = s.token
        if (token == null) {
            return LicenseUi(
                faza = LicenseStage.NEACTIVATA,
                cheie = s.cheie,
                ultimaVerificare = s.ultimaVerificare,
                serverUrl = s.serverUrl,
                amprenta = amprentaSigura(),
            )
        }

        // `zileRamase` computed from the raw clock survives only in the `REVOCATA` returns; the
        // time-based result below recomputes it from `vazutLa`.
        val ui = LicenseUi(
            client = token.client,
            cheie = token.licenta,
            tip = token.tip,
            expiraLaMs = token.expiraLaMs,
            zileRamase = (token.expiraLaMs - acum) / TimeUnit.DAYS.toMillis(1),
            ultimaVerificare = s.ultimaVerificare,
            serverUrl = s.serverUrl,
            amprenta = amprentaSigura(),
        )

        // Tokenul nu apartine acestui telefon → blocat.
        if (token.dispozitiv != ui.amprenta) return ui.copy(faza = LicenseStage.REVOCATA)
        // Any positive `revocataLa` blocks the license, whatever its expiry.
        if (s.revocataLa > 0) return ui.copy(faza = LicenseStage.REVOCATA)

        // Ceasul telefonului e cu peste 2 zile in urma celei mai mari ore
        // fiscale vazute.
        val ceasSuspect = s.oraMaxima > 0 &&
            acum < s.oraMaxima - TimeUnit.DAYS.toMillis(2)

        // Un ceas dat inapoi nu poate prelungi licenta.
        val vazutLa = maxOf(acum, s.oraMaxima)

        // Expiry checks come before `ceasSuspect`, so a suspicious clock can never hide expiry.
        // Example: highest fiscal time on day 10, clock on day 5, expiry on day 30 gives
        // `CEAS_SUSPECT`. With the clock on day 20 and no suspicion, 10 days remaining is under
        // 15, giving `EXPIRA_CURAND`.
        return ui.copy(
            faza = when {
                // The comparison is strict, so exactly expiry plus 7 days is still `GRATIE`.
                vazutLa > token.expiraLaMs + GRATIE_MS -> LicenseStage.EXPIRATA
                vazutLa > token.expiraLaMs -> LicenseStage.GRATIE
                ceasSuspect -> LicenseStage.CEAS_SUSPECT
                token.expiraLaMs - vazutLa < AVERTISMENT_MS -> LicenseStage.EXPIRA_CURAND
                else -> LicenseStage.ACTIVA
            },
            zileRamase = (token.expiraLaMs - vazutLa) / TimeUnit.DAYS.toMillis(1),
        )
    }

    /**
     * Any throwable yields an empty fingerprint instead of breaking the state flow.
     */
    private fun amprentaSigura() = try { DeviceKey.fingerprint() } catch (_: Throwable) { "" }

    // --- Actiuni -------------------------------------------------------

    fun activeaza(cheie: String, serverUrl: String) {
        viewModelScope.launch {
            _actiune.value = true to null
            // The server address is saved before the request, so it is remembered even when
            // activation fails.
            store.salveazaServer(serverUrl)
            when (val r = LicenseClient(serverUrl).activeaza(cheie, model, versiune)) {
                is LicenseResult.Refuz -> {
                    _actiune.value = false to r.mesaj
                    return@launch
                }
                is LicenseResult.FaraRetea -> {
                    _actiune.value = false to r.mesaj
                    return@launch
                }
                is LicenseResult.Ok -> {
                    // The reply is stored only if its signature check returns a token; null is
                    // reported to the user instead.
                    val token = LicenseToken.verificaSiCiteste(r.date)
                    if (token == null) {
                        _actiune.value = false to "Licența primită nu e semnată corect. Verifică adresa serverului."
                        return@launch
                    }
                    store.salveazaLicenta(r.date, token.licenta)
                    // Recording the check now restarts the periodic interval from activation.
                    store.marcheazaVerificare(System.currentTimeMillis())
                    _actiune.value = false to null
                }
            }
        }
    }

    /** Ca [activeaza], dar cere serverului o licenta demo, fara cheie. */
    fun activeazaDemo(serverUrl: String) {
        viewModelScope.launch {
            _actiune.value = true to null
            store.salveazaServer(serverUrl)
            when (val r = LicenseClient(serverUrl).activeazaDemo(model, versiune)) {
                is LicenseResult.Refuz -> {
                    _actiune.value = false to r.mesaj
                    return@launch
                }
                is LicenseResult.FaraRetea -> {
                    _actiune.value = false to r.mesaj
                    return@launch
                }
                is LicenseResult.Ok -> {
                    val token = LicenseToken.verificaSiCiteste(r.date)
                    if (token == null) {
                        _actiune.value = false to "Licența primită nu e semnată corect. Verifică adresa serverului."
                        return@launch
                    }
                    store.salveazaLicenta(r.date, token.licenta)
                    store.marcheazaVerificare(System.currentTimeMillis())
                    _actiune.value = false to null
                }
            }
        }
    }

    /**
     * Raport periodic catre server. [fortat] = utilizatorul a cerut verificarea
     * (vede intotdeauna rezultatul); periodic = tacut, respecta intervalul.
     */
    fun verificaDacaEVremea(fortat: Boolean = false) {
        viewModelScope.launch {
            val s = store.stare.first()
            // A blank key means there is nothing to report.
            if (s.cheie.isBlank()) return@launch
            val acum = System.currentTimeMillis()
            // Example: the last check was 10 hours ago, against a 20-hour interval, so a periodic
            // call returns without contacting the server.
            if (!fortat && acum - s.ultimaVerificare < INTERVAL_VERIFICARE_MS) return@launch
            // Only a forced check shows the busy state.
            if (fortat) _actiune.value = true to null

            when (val r = LicenseClient(s.serverUrl).verifica(s.cheie, versiune)) {
                is LicenseResult.Refuz -> {
                    _actiune.value = false to (if (fortat) r.mesaj else null)
                    return@launch
                }
                is LicenseResult.FaraRetea -> {
                    _actiune.value = false to (if (fortat) r.mesaj else null)
                    return@launch
                }
                is LicenseResult.Ok -> {
                    val raspuns = r.date
                    // The server's time is stored as the last check, while the interval test above
                    // compares it with the local clock.
                    store.marcheazaVerificare(raspuns.oraServer)
                    // Any other state string only records the check time.
                    when (raspuns.stare) {
                        "revocata" -> store.marcheazaRevocata()
                        "activa" -> raspuns.token?.let { t ->
                            // Inlocuim tokenul doar daca cel nou e semnat corect.
                            LicenseToken.verificaSiCiteste(t)?.let { store.salveazaToken(t) }
                        }
                    }
                    _actiune.value = false to null
                }
            }
        }
    }

    /** Elibereaza licenta pe server; datele din aparat se sterg doar daca
     *  serverul confirma. */
    fun dezleaga() {
        viewModelScope.launch {
            val s = store.stare.first()
            _actiune.value = true to null

            when (val r = LicenseClient(s.serverUrl).dezleaga(s.cheie)) {
                is LicenseResult.Ok -> {
                    // Local data is cleared only on an `Ok` reply; refusals and network failures
                    // keep the license.
                    store.sterge()
                    _actiune.value = false to null
                }
                else -> {
                    _actiune.value = false to when (r) {
                        is LicenseResult.Refuz -> r.mesaj
                        is LicenseResult.FaraRetea -> r.mesaj
                        else -> null
                    }
                }
            }
        }
    }

    /** Urca ora maxima cunoscuta cu ora raportata de casa fiscala. */
    fun raporteazaOraFiscala(oraMs: Long) {
        viewModelScope.launch {
            // Launched because the store write suspends; the caller does not wait for it.
            store.ridicaOraMaxima(oraMs)
        }
    }

    fun stergeMesajul() {
        // Keeps the current busy flag and clears only the message.
        _actiune.value = _actiune.value.first to null
    }

    private companion object {
        // 7 zile de gratie dupa expirare.
        val GRATIE_MS = TimeUnit.DAYS.toMillis(7)
        /**
         * The warning window for `EXPIRA_CURAND`: fewer than 15 days left before expiry.
         */
        val AVERTISMENT_MS = TimeUnit.DAYS.toMillis(15)
        // Verificarea periodica ruleaza cel mult o data la 20 de ore.
        val INTERVAL_VERIFICARE_MS = TimeUnit.HOURS.toMillis(20)
    }
}
