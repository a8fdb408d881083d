package ro.evvarel.pos.net

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import org.json.JSONArray
import org.json.JSONObject

/**
 * Jurnalul cererilor de rețea, pentru depanare.
 *
 * Ținut în memorie și limitat la ultimele intrări ca să nu crească la infinit.
 */
object ApiLog {
    /**
     * Once there are more than 200 entries, the oldest are dropped first.
     */
    private const val MAX_ENTRIES = 200
    /** Lungimea maximă a unui corp păstrat în jurnal. */
    private const val MAX_CHARS = 12_000

    private val _entries = MutableStateFlow<List<String>>(emptyList())
    val entries: StateFlow<List<String>> = _entries.asStateFlow()

    private val clock = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    fun add(line: String) {
        val entry = "${synchronized(clock) { clock.format(Date()) }}  $line"
        // update retries the change if another thread adds an entry at the same time, so no entry
        // is lost.
        _entries.update { (it + entry).takeLast(MAX_ENTRIES) }
    }

    /** Adaugă corpul unei cereri sau al unui răspuns, scurtat la MAX_CHARS. */
    fun addBody(prefix: String, body: String?) {
        // Null and blank bodies add nothing to the log.
        if (body.isNullOrBlank()) return
        val gata = aranjat(body)
        // The limit applies after indentation, so the indentation spaces count toward the 12,000
        // characters.
        val text = if (gata.length > MAX_CHARS) gata.take(MAX_CHARS) + "\n… (scurtat)" else gata
        add("$prefix $text")
    }

    /** Indentat dacă e JSON, altfel textul neschimbat. */
    private fun aranjat(body: String): String = try {
        val t = body.trim()
        when {
            // Text that looks like JSON but fails to parse falls through to the catch and is
            // logged unchanged.
            t.startsWith("{") -> JSONObject(t).toString(2)
            t.startsWith("[") -> JSONArray(t).toString(2)
            else -> body
        }
    } catch (e: Exception) { body }

    fun clear() = _entries.update { emptyList() }

    /** Tot jurnalul ca text. */
    fun asText(): String = _entries.value.joinToString("\n")
}
