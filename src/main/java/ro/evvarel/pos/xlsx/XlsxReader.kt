/*
 * Reads an .xlsx workbook from a stream and returns one SheetData per worksheet. The ZIP entries
 * can arrive in any order, so the loop first buffers the shared-string table, the sheet names from
 * workbook.xml and the raw bytes of every worksheet. Only then is each worksheet parsed into rows
 * of strings. Cell values are resolved against the shared strings, and gaps between cells become
 * empty strings. The first row of each sheet becomes the header, and the remaining non-blank rows
 * become the data.
 */
package ro.evvarel.pos.xlsx

import android.util.Xml
import java.io.ByteArrayInputStream
import java.io.InputStream
import java.util.zip.ZipInputStream
import org.xmlpull.v1.XmlPullParser

/**
 * Cititor XLSX minimal, cu API-ul nativ Android (zero biblioteci). Un
 * .xlsx e un ZIP cu XML-uri: buffer-ăm întâi intrările relevante
 * (sheets + sharedStrings + workbook), apoi parsăm cu XmlPullParser.
 *
 * Limitări acceptate:
 * - citim TOATE foile;
 * - valorile sunt fie șir din sharedStrings (t="s"), fie șir direct
 *   (t="str" / t="inlineStr"), fie număr literal;
 * - numerele 5.0 sunt tratate ca "5" în loc de "5.0";
 * - pentru formule folosim valoarea din cache (<v>), nu textul din <f>.
 */
object XlsxReader {
    class XlsxException(mesaj: String) : Exception(mesaj)

    /** Numărul maxim de coloane dintr-o foaie XLSX (A..XFD). */
    private const val MAX_COLOANE = 16_384

    /** Citește XLSX → listă de foi, ordonate după numărul din "sheetN.xml". */
    fun read(input: InputStream): List<SheetData> {
        // These are filled while scanning the ZIP and read only after it is closed, because a
        // worksheet may come before sharedStrings.xml in the archive.
        var sharedStrings: List<String> = emptyList()
        val workbookSheetNames = mutableListOf<String>()   // în ordinea din workbook
        val sheetBytes = mutableMapOf<String, ByteArray>() // "xl/worksheets/sheet1.xml" → bytes

        ZipInputStream(input).use { zin ->
            while (true) {
                // nextEntry returns null once the archive has no more entries, which ends the
                // scan.
                val entry = zin.nextEntry ?: break
                when {
                    entry.name == "xl/sharedStrings.xml" ->
                        sharedStrings = parseSharedStrings(zin.readBytes())
                    entry.name == "xl/workbook.xml" ->
                        workbookSheetNames += parseSheetNames(zin.readBytes())
                    entry.name.startsWith("xl/worksheets/sheet") && entry.name.endsWith(".xml") ->
                        sheetBytes[entry.name] = zin.readBytes()
                }
                zin.closeEntry()
            }
        }

        // A stream with no worksheet entries, such as a non-ZIP file or a ZIP without
        // xl/worksheets, is rejected here rather than returning an empty list.
        if (sheetBytes.isEmpty()) {
            throw XlsxException("Fișierul nu pare un .xlsx. Dacă e un .xls vechi sau un .csv, deschide-l în Excel și salvează-l ca „Registru de lucru Excel (*.xlsx)”.")
        }

        // The sort is numeric, so sheet2 comes before sheet10. A suffix that is not a number sorts
        // as 0.
        val sortedBySheetIndex = sheetBytes.entries
            .sortedBy {
                (it.key.removePrefix("xl/worksheets/sheet").removeSuffix(".xml"))
                    .toIntOrNull() ?: 0
            }

        // Names are paired by position: the n-th worksheet after sorting gets the n-th <sheet>
        // name from workbook.xml. If there are more worksheets than names, the sheet gets a
        // fallback name, for example "Foaie3" for index 2. Rows with only blank cells are dropped,
        // and so are rows with no cells at all, since any() is false on an empty list.
        return sortedBySheetIndex.mapIndexed { idx, (_, bytes) ->
            val rows = parseSheet(bytes, sharedStrings)
            val sheetName = workbookSheetNames.getOrNull(idx) ?: "Foaie${idx + 1}"
            SheetData(
                sheetName,
                rows.firstOrNull().orEmpty(),
                rows.drop(1).filter { r -> r.any { it.isNotBlank() } },
            )
        }
    }

    private fun parser(xml: ByteArray): XmlPullParser {
        val p = Xml.newPullParser()
        p.setInput(ByteArrayInputStream(xml), null)
        return p
    }

    private fun parseSheetNames(xml: ByteArray): List<String> {
        val p = parser(xml)
        val names = mutableListOf<String>()
        var event = p.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            if (event == XmlPullParser.START_TAG && p.name == "sheet") {
                // A <sheet> without a name attribute still takes a slot, as "", so the positional
                // pairing stays aligned.
                names += p.getAttributeValue(null, "name") ?: ""
            }
            event = p.next()
        }
        return names
    }

    private fun parseSharedStrings(xml: ByteArray): List<String> {
        val p = parser(xml)
        val strings = mutableListOf<String>()
        val current = StringBuilder()
        var inSi = false
        var event = p.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> if (p.name == "si") {
                    inSi = true
                    current.setLength(0)
                }
                // Text from every run inside one <si> is concatenated. A rich-text entry split
                // into several <t> runs therefore becomes a single string.
                XmlPullParser.TEXT -> if (inSi) current.append(p.text)
                XmlPullParser.END_TAG -> if (p.name == "si") {
                    inSi = false
                    strings += current.toString()
                }
            }
            event = p.next()
        }
        return strings
    }

    private fun parseSheet(xml: ByteArray, sharedStrings: List<String>): List<List<String>> {
        val p = parser(xml)
        val rows = mutableListOf<MutableList<String>>()
        var currentRow: MutableList<String>? = null
        var currentCellRef: String? = null
        var currentCellType: String? = null
        val cellText = StringBuilder()
        var inV = false
        var inT = false
        var event = p.eventType
        while (event != XmlPullParser.END_DOCUMENT) {
            when (event) {
                XmlPullParser.START_TAG -> when (p.name) {
                    "row" -> currentRow = mutableListOf()
                    "c" -> {
                        currentCellRef = p.getAttributeValue(null, "r")
                        currentCellType = p.getAttributeValue(null, "t")
                        // The buffer is cleared for each cell, so text from the <v> or <t> of the
                        // previous cell cannot leak into this one.
                        cellText.setLength(0)
                    }
                    "v" -> inV = true
                    "t" -> inT = true      // inline strings
                }
                XmlPullParser.TEXT -> if (inV || inT) cellText.append(p.text)
                XmlPullParser.END_TAG -> when (p.name) {
                    "v" -> inV = false
                    "t" -> inT = false
                    "c" -> {
                        // Cells left out of the XML are filled in as "". For example, ref "C5"
                        // gives col 2, so a new row is padded to ["", ""] and the value lands at
                        // index 2. A missing ref gives -1, which skips the padding, and the value
                        // is simply appended.
                        val col = indexColoana(currentCellRef)
                        val row = currentRow ?: mutableListOf<String>().also { currentRow = it }
                        while (row.size < col) row += ""
                        row += traduce(cellText.toString(), currentCellType, sharedStrings)
                    }
                    "row" -> currentRow?.let { rows += it }
                }
            }
            event = p.next()
        }
        return rows
    }

    /**
     * A shared-string index that is not a number or is out of range yields "". In the numeric
     * branch, "5.0" becomes "5" while "5.25" is kept as it is. Values that are not numbers, such
     * as "#DIV/0!", are returned unchanged.
     */
    private fun traduce(brut: String, tip: String?, sharedStrings: List<String>): String = when (tip) {
        "s" -> brut.toIntOrNull()?.let { sharedStrings.getOrNull(it) } ?: ""
        "str", "inlineStr" -> brut
        // număr literal: evită "5.0" pentru numere întregi
        else -> brut.toDoubleOrNull()?.let { d ->
            if (d == d.toLong().toDouble()) d.toLong().toString() else brut
        } ?: brut
    }

    /** "B3" → 1; "AA2" → 26; etc. null sau gol → -1. */
    private fun indexColoana(ref: String?): Int {
        if (ref.isNullOrEmpty()) return -1
        var idx = 0
        for (c in ref) {
            if (!c.isLetter()) break
            idx = idx * 26 + (c.uppercaseChar() - 'A' + 1)
            if (idx > MAX_COLOANE || idx < 0) {
                throw XlsxException("Referință de celulă invalidă în fișierul .xlsx: $ref")
            }
        }
        return idx - 1
    }
}
