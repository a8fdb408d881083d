package ro.evvarel.pos.fiscal

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update

/**
 * Jurnal în memorie cu ultimele mesaje fiscale, fiecare cu ora la milisecundă.
 * Păstrează cel mult [MAX_ENTRIES] rânduri.
 */
object FiscalLog {
    private const val MAX_ENTRIES = 300
    private val _entries = MutableStateFlow<List<String>>(emptyList())
    val entries: StateFlow<List<String>> = _entries.asStateFlow()
    private val clock = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    fun add(line: String) {
        val stamped = "${synchronized(clock) { clock.format(Date()) }}  $line"
        // update reruns the lambda if another writer got in first, so no entry is lost; takeLast
        // then drops the oldest beyond 300.
        _entries.update { (it + stamped).takeLast(MAX_ENTRIES) }
    }

    /**
     * O linie cu octeții în hex plus o linie cu textul lor; caracterele
     * neimprimabile apar ca '·'.
     */
    fun addFrame(direction: String, bytes: ByteArray) {
        // For a Byte argument %X prints the unsigned value, so -1 shows as FF.
        val hex = bytes.joinToString(" ") { "%02X".format(it) }
        val text = bytes.map { b ->
            val c = b.toInt() and 0xFF
            if (c in 0x20..0x7E) c.toChar() else '·'
        }.joinToString("")
        add("$direction ${bytes.size} oct: $hex")
        add("$direction text : $text")
    }

    fun clear() {
        _entries.value = emptyList()
    }

    fun asText(): String = _entries.value.joinToString("\n")
}
