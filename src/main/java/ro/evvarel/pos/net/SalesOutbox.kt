package ro.evvarel.pos.net

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONObject

/**
 * Outbox: bonurile încasate care nu au ajuns încă pe server stau aici, ca
 * fișiere JSON în `filesDir/outbox`. [flush] le trimite când există conexiune.
 */
class SalesOutbox(context: Context) {

    private val dir: File = File(context.applicationContext.filesDir, "outbox").apply { mkdirs() }
    private val fileStamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US)
    private val isoStamp = SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US)

    /** Salvează un bon ca fișier JSON. Atomic (scriere + redenumire): o oprire
     *  la jumătatea scrierii nu lasă în coadă un bon trunchiat. */
    suspend fun enqueue(sale: SaleExport): Unit = withContext(Dispatchers.IO) {
        // Illegal characters become "_", so "Casa 1" gives "Casa_1_20240101-120000_<id>.json". The
        // id keeps two sales saved in the same second apart.
        val name = "${sale.registerName.replace(Regex("[^A-Za-z0-9_-]"), "_")}" +
            "_${fileStamp.format(Date())}_${sale.id}.json"
        // "<name>.json.tmp" does not end in ".json", so flush and pendingCount never see a
        // half-written file.
        val tmp = File(dir, "$name.tmp")
        tmp.writeText(sale.toJson().toString())
        tmp.renameTo(File(dir, name))
    }

    suspend fun pendingCount(): Int = withContext(Dispatchers.IO) {
        // Only ".json" files count, so ".tmp", ".invalid" and ".respins" are left out. An
        // unreadable directory gives 0.
        dir.listFiles { f -> f.name.endsWith(".json") }?.size ?: 0
    }

    /**
     * Trimite bonurile în ordinea numelui de fișier; se oprește la prima eroare
     * care nu e de tip SERVER. Un bon refuzat de server e mutat în
     * `<nume>.respins` (păstrat pe disc, ignorat de flush-urile următoare),
     * notat în `ApiLog`, iar flush-ul continuă cu următorul.
     *
     * Înainte de trimitere se verifică dacă bonul e deja scris pe server, ca să
     * nu fie duplicat la reîncercare.
     */
    suspend fun flush(settings: ApiSettings): NetResult<Int> = withContext(Dispatchers.IO) {
        // Without pairing, the flush fails before it touches the disk or the network.
        if (!settings.paired) {
            return@withContext NetResult.Failure(
                NetError(NetError.Kind.NOT_CONFIGURED, "Tableta nu e împerecheată cu serverul.")
            )
        }
        // File names start with the register, so the order is by register, then by save time
        // within each register.
        val files = dir.listFiles { f -> f.name.endsWith(".json") }
            ?.sortedBy { it.name } ?: emptyList()
        // An empty queue returns 0 without any network call.
        if (files.isEmpty()) return@withContext NetResult.Success(0)

        val client = ApiClient(settings)
        // The backend is looked up only while it is still unknown. If the lookup fails, the flush
        // stops with 0 sent.
        if (!BackendGestiune.cunoscut) {
            val aflare = client.aflaBackend()
            if (aflare is NetResult.Failure) return@withContext opreste(aflare.error, 0, files.size)
        }
        val backend = BackendGestiune.curent.value

        // numărul următor pentru fiecare serie, citit o singură dată per flush
        val counters = HashMap<String, Int>()
        // seria de facturi pentru bonurile cu client, citită cel mult o dată per flush
        var serieFacturi: String? = null
        var trimise = 0
        for (file in files) {
            // Any exception from reading or parsing counts as corrupt, not only a missing field.
            val sale = runCatching { readSale(file) }.getOrNull()
            if (sale == null) {
                // JSON corupt — scos din coadă, altfel ar bloca la nesfârșit
                file.renameTo(File(dir, file.name + ".invalid"))
                continue
            }
            // A sale already on the server is deleted without being posted again and still counts
            // as sent. This covers a post that succeeded while its file stayed on disk.
            when (val deja = client.bonDejaScris(sale.id)) {
                is NetResult.Success -> if (deja.value) {
                    file.delete() // deja scris — nu-l trimitem din nou
                    trimise++
                    continue
                }
                is NetResult.Failure -> if (backend == Backend.SEDONA && deja.error.kind == NetError.Kind.SERVER) {
                    // pe Sedona, o eroare de server la verificare nu oprește trimiterea
                    ApiLog.add("bon ${sale.id}: nu s-a putut verifica dacă e deja scris (${deja.error.message}); se trimite oricum")
                } else {
                    return@withContext opreste(deja.error, trimise, files.size)
                }
            }

            // Only sales without a client that BonSedonaBuilder accepts take this path. All other
            // sales, on Sedona too, go on to invoices.
            if (backend == Backend.SEDONA && sale.client == null && BonSedonaBuilder.potrivit(sale)) {
                when (val bon = client.postBonSedona(sale)) {
                    is NetResult.Success -> {
                        file.delete()
                        trimise++
                    }
                    is NetResult.Failure -> if (bon.error.kind == NetError.Kind.SERVER) {
                        ApiLog.add("bon ${sale.id}: refuzat de Sedona — ${bon.error.message}")
                        // ".respins" does not end in ".json", so the file leaves the queue and
                        // pendingCount but stays on disk.
                        file.renameTo(File(dir, file.name + ".respins"))
                    } else {
                        return@withContext opreste(bon.error, trimise, files.size)
                    }
                }
                continue
            }

            val serie: String
            if (sale.client == null) {
                // A sale without a client takes its series from its own timestamp, with no server
                // lookup.
                serie = FacturiBuilder.serie(sale.timestampIso)
            } else {
                // A null value is fetched again. If the server returns no series, every later sale
                // with a client asks again and is also set aside.
                if (serieFacturi == null) {
                    when (val serii = client.fetchSeriiFacturi()) {
                        // seria implicită, altfel ultima din listă
                        is NetResult.Success -> serieFacturi = serii.value.firstOrNull { it.implicita }?.serie
                            ?: serii.value.lastOrNull()?.serie
                        is NetResult.Failure -> return@withContext opreste(serii.error, trimise, files.size)
                    }
                }
                val configurata = serieFacturi
                if (configurata == null) {
                    ApiLog.add("bon ${sale.id}: pus deoparte — nicio serie de facturi configurată")
                    file.renameTo(File(dir, file.name + ".respins"))
                    continue
                }
                serie = configurata
            }

            if (!counters.containsKey(serie)) {
                when (val numere = client.numereSerie(serie)) {
                    is NetResult.Success -> counters[serie] = (numere.value.maxOrNull() ?: 0) + 1
                    is NetResult.Failure -> return@withContext opreste(numere.error, trimise, files.size)
                }
            }
            val numar = counters.getValue(serie)
            when (val r = client.postFactura(sale, numar, sale.registerName, serie)) {
                is NetResult.Success -> {
                    // The counter moves only after a successful post. A sale refused by the server
                    // does not use up its number, so the next sale gets that number.
                    counters[serie] = numar + 1
                    file.delete()
                    trimise++
                }
                is NetResult.Failure -> if (r.error.kind == NetError.Kind.SERVER) {
                    ApiLog.add("bon ${sale.id}: refuzat de server — ${r.error.message}")
                    file.renameTo(File(dir, file.name + ".respins"))
                } else {
                    return@withContext opreste(r.error, trimise, files.size)
                }
            }
        }
        NetResult.Success(trimise)
    }

    /**
     * The kind and cause are kept and the message gets the progress in front, for example "S-au
     * trimis 2 din 5 bonuri. …".
     */
    private fun opreste(err: NetError, trimise: Int, total: Int): NetResult.Failure =
        NetResult.Failure(
            NetError(
                err.kind,
                "S-au trimis $trimise din $total bonuri. ${err.message}",
                err.cause,
            )
        )

    private fun readSale(file: File): SaleExport {
        val text = file.readText()
        val j = JSONObject(text)
        val arr = j.getJSONArray("lines")
        // Câmpurile obligatorii se citesc cu j.getX: un fișier corupt aruncă
        // și e mutat de flush în `.invalid`, în loc să fie trimis incomplet.
        return SaleExport(
            id = j.getString("id"),
            registerName = j.getString("register"),
            timestampIso = j.getString("timestamp"),
            lines = (0 until arr.length()).map { i ->
                val o = arr.getJSONObject(i)
                SaleExport.Line(
                    productId = o.getString("productId"),
                    name = o.getString("name"),
                    quantity = o.getDouble("quantity"),
                    unitPriceMinor = o.getLong("unitPriceMinor"),
                    totalMinor = o.getLong("totalMinor"),
                    vatClass = o.optString("vatClass"),
                    // unitate de măsură lipsă → BUC
                    um = o.optString("um").ifBlank { "BUC" },
                    cod = if (o.isNull("cod")) null else o.optString("cod"),
                    barcode = if (o.isNull("codP")) null else o.optString("codP"),
                    vatRate = if (o.isNull("vatRate")) null else o.optDouble("vatRate"),
                    // absent → TVA inclus
                    vatIncluded = o.optBoolean("vatIncluded", true),
                    taxa = o.optBoolean("taxa", false),
                )
            },
            subtotalMinor = j.getLong("subtotalMinor"),
            discountMinor = j.optLong("discountMinor"),
            serviceChargeMinor = j.optLong("serviceChargeMinor"),
            vatMinor = j.optLong("vatMinor"),
            totalMinor = j.getLong("totalMinor"),
            tender = j.getString("tender"),
            taxeMinor = j.optLong("taxeMinor"),
            plataDetaliu = j.optString("plataDetaliu"),
            cashMinor = j.optLong("cashMinor"),
            cardMinor = j.optLong("cardMinor"),
            ticheteMinor = j.optLong("ticheteMinor"),
            fiscalReceiptNumber = if (j.isNull("fiscalReceiptNumber")) null
                else j.getString("fiscalReceiptNumber"),
            operatorSedonaId = if (j.isNull("operatorSedonaId")) null
                else j.optInt("operatorSedonaId"),
            // fără obiect "client" → bon fără client
            client = j.optJSONObject("client")?.let { c ->
                ClientFactura(
                    nume = c.optString("nume"),
                    codFiscal = c.optString("codFiscal"),
                    nrReg = c.optString("nrReg"),
                    sediu = c.optString("sediu"),
                    judet = c.optString("judet"),
                    oras = c.optString("oras"),
                    // în JSON: `cont`/`banca`
                    cont = c.optString("cont"),
                    banca = c.optString("banca"),
                )
            },
        )
    }

    fun nowIso(): String = isoStamp.format(Date())
}
