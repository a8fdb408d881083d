package ro.evvarel.pos.net

import org.json.JSONArray
import org.json.JSONObject

// --- Serializare minimă cu org.json ---

fun SaleExport.toJson(): JSONObject = JSONObject().apply {
    // Amounts whose keys end in Minor are written as the integer values held in the export.
    put("id", id)
    put("register", registerName)
    put("timestamp", timestampIso)
    put("subtotalMinor", subtotalMinor)
    put("discountMinor", discountMinor)
    put("serviceChargeMinor", serviceChargeMinor)
    put("vatMinor", vatMinor)
    put("totalMinor", totalMinor)
    put("tender", tender)
    put("taxeMinor", taxeMinor)
    put("plataDetaliu", plataDetaliu)
    put("cashMinor", cashMinor)
    put("cardMinor", cardMinor)
    put("ticheteMinor", ticheteMinor)
    // With no client the "client" key is left out entirely, unlike the keys below, which are
    // written as explicit JSON null.
    client?.let { c ->
        put("client", JSONObject()
            .put("nume", c.nume)
            .put("codFiscal", c.codFiscal)
            .put("nrReg", c.nrReg)
            .put("sediu", c.sediu)
            .put("judet", c.judet)
            .put("oras", c.oras)
            .put("cont", c.cont)
            .put("banca", c.banca))
    }
    // JSONObject.NULL keeps the key present with a null value; putting a Kotlin null would leave
    // the key out.
    put("fiscalReceiptNumber", fiscalReceiptNumber ?: JSONObject.NULL)
    put("operatorSedonaId", operatorSedonaId ?: JSONObject.NULL)
    put("lines", JSONArray().apply {
        lines.forEach {
            put(JSONObject().apply {
                put("productId", it.productId)
                put("name", it.name)
                put("quantity", it.quantity)
                put("unitPriceMinor", it.unitPriceMinor)
                put("totalMinor", it.totalMinor)
                put("vatClass", it.vatClass)
                put("um", it.um)
                put("cod", it.cod ?: JSONObject.NULL)
                // The barcode goes under the key "codP", not "barcode".
                put("codP", it.barcode ?: JSONObject.NULL)
                put("vatRate", it.vatRate ?: JSONObject.NULL)
                put("vatIncluded", it.vatIncluded)
                put("taxa", it.taxa)
            })
        }
    })
}
