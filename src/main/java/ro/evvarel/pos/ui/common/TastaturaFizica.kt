package ro.evvarel.pos.ui.common

import android.os.Handler
import android.os.Looper
import android.view.InputDevice
import android.view.KeyEvent

/**
 * Difuzor global pentru intrarea de la o tastatură fizică (scaner HID sau
 * tastatură USB):
 *
 *  - Scanerele HID trimit codul ca o secvență de taste urmată de Enter. Tastele
 *    de un caracter se acumulează în tampon, iar Enter trimite codul acumulat
 *    către [Ascultator.laCod].
 *  - Dacă după ultima tastă trece [PAUZA_MS] fără Enter, textul acumulat
 *    merge la [Ascultator.laText].
 *  - Enter fără taste acumulate apelează [Ascultator.laEnter].
 *
 * Ascultătorii se stivuiesc; doar cel din vârful stivei primește intrarea.
 */
object TastaturaFizica {
    /** Un ascultător per suprafață. [laCod] primește doar coduri nevide. */
    class Ascultator(
        val laCod: (String) -> Unit,
        /** Text acumulat care nu s-a încheiat cu Enter. */
        val laText: (String) -> Unit,
        val laEnter: () -> Unit,
    )

    /**
     * Only the last registered listener receives input. Earlier listeners resume when the ones
     * above them unregister.
     */
    private val stiva = mutableListOf<Ascultator>()
    private val tampon = StringBuilder()
    private val principal = Handler(Looper.getMainLooper())

    // Pauza după ultima tastă după care textul acumulat fără Enter este trimis.
    private const val PAUZA_MS = 100L

    private val golire = Runnable { trimiteTextul() }

    /** Înregistrează un ascultător peste ascultătorul curent. Întoarce funcția de
     *  anulare a înregistrării. */
    fun inregistreaza(a: Ascultator): () -> Unit {
        stiva.add(a)
        return {
            stiva.remove(a)
            // Când nu mai rămâne niciun ascultător, se renunță la textul parțial.
            if (stiva.isEmpty()) {
                // This runs only when no listeners are left. Otherwise a pending flush still fires
                // and goes to the new top listener.
                principal.removeCallbacks(golire)
                tampon.clear()
            }
        }
    }

    /** Întoarce true dacă tasta a fost consumată ca intrare de la tastatura fizică. */
    fun proceseaza(e: KeyEvent): Boolean {
        val ascultator = stiva.lastOrNull() ?: return false
        val sursa = e.device ?: return false
        // Keys from virtual devices or non-keyboard sources pass through unconsumed.
        if (sursa.isVirtual || !e.isFromSource(InputDevice.SOURCE_KEYBOARD)) return false

        // Unele scanere trimit toată secvența ca un singur eveniment ACTION_MULTIPLE
        // cu keyCode necunoscut; șirul întreg intră în tampon.
        if (e.action == KeyEvent.ACTION_MULTIPLE && e.keyCode == KeyEvent.KEYCODE_UNKNOWN) {
            // The string is appended and the pause restarts, so it is sent on a later Enter or
            // after the pause.
            e.characters?.let { adauga(it) }
            return true
        }

        // Enter (inclusiv de pe tastatura numerică) încheie scanarea.
        if (e.keyCode == KeyEvent.KEYCODE_ENTER || e.keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER) {
            // Doar primul DOWN declanșează; repetările și UP sunt doar înghițite.
            if (e.action == KeyEvent.ACTION_DOWN && e.repeatCount == 0) {
                principal.removeCallbacks(golire)
                val cod = tampon.toString()
                tampon.clear()
                val tuns = cod.trim()
                // A whitespace-only buffer counts as empty, so "  123 " yields laCod("123"), while
                // "  " yields laEnter.
                if (tuns.isNotEmpty()) ascultator.laCod(tuns) else ascultator.laEnter()
            }
            return true
        }

        // Meta state applies modifiers, so Shift+A gives 'A'. Zero means the key produces no
        // character.
        val caracter = e.getUnicodeChar(e.metaState)
        if (caracter == 0 || Character.isISOControl(caracter)) {
            if (tampon.isNotEmpty() && !KeyEvent.isModifierKey(e.keyCode)) {
                // O tastă neimprimabilă (alta decât un modificator) trimite imediat textul acumulat.
                principal.removeCallbacks(golire)
                // The flush runs synchronously, so laText gets the text before the key continues
                // to normal handling.
                golire.run()
            }
            return false // lasă tasta să meargă mai departe pentru comenzi normale
        }

        // Toate acțiunile pentru un caracter imprimabil sunt consumate; doar DOWN îl adaugă.
        if (e.action == KeyEvent.ACTION_DOWN) {
            adauga(caracter.toChar().toString())
        }
        return true
    }

    private fun adauga(text: String) {
        tampon.append(text)
        // Each key restarts the timer. Keys at 0, 30 and 60 ms flush at 160 ms.
        principal.removeCallbacks(golire)
        principal.postDelayed(golire, PAUZA_MS)
    }

    private fun trimiteTextul() {
        val text = tampon.toString()
        tampon.clear()
        // The text goes to whichever listener is on top when the timer fires.
        if (text.isNotEmpty()) stiva.lastOrNull()?.laText?.invoke(text)
    }
}
