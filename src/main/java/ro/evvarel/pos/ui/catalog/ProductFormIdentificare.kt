/*
 * Builds the identification page of the product form: a barcode field with a camera scanner
 * toggle, and a unit picker. Typed and scanned barcodes are both trimmed and written to the same
 * form-state field. Duplicate detection does not happen here; the caller passes codBareDuplicat,
 * and it only switches the field's error styling and message.
 */
package ro.evvarel.pos.ui.catalog

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.QrCodeScanner
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import ro.evvarel.pos.data.local.UnitateRow
import ro.evvarel.pos.ui.common.PanouScanerCamera
import ro.evvarel.pos.ui.common.rememberScanerCamera

@Composable
internal fun ColumnScope.identificarePage(
        stare: ProductFormState,
        codBareDuplicat: Boolean,
        unitati: List<UnitateRow>,
        ) {
    // The same scanner object is given to the icon button and to PanouScanerCamera. That is how
    // the button's comuta call reaches the panel.
    val scanerCod = rememberScanerCamera()
    OutlinedTextField(
        value = stare.codBare,
        onValueChange = { stare.codBare = it.trim() },
        label = { Text("Cod de bare") },
        singleLine = true,
        isError = codBareDuplicat,
        supportingText = {
            Text(
                if (codBareDuplicat) "Acest cod e deja atribuit altui produs" else "1–48 cifre",
                color = if (codBareDuplicat) MaterialTheme.colorScheme.error
                else MaterialTheme.colorScheme.onSurfaceVariant
            )
        },
        modifier = Modifier.fillMaxWidth(),
        shape = PosField.shape,
        colors = PosField.colors(),
        trailingIcon = {
            IconButton(onClick = { scanerCod.comuta() }) {
                              Icon(
                                  Icons.Outlined.QrCodeScanner,
                                  contentDescription = "Scanează codul de bare"
                              )
            }
        },
                      )
    PanouScanerCamera(
        stare = scanerCod,
        onCod = { cod -> stare.codBare = cod.trim(); scanerCod.inchide(); true },
        inaltime = 160.dp,
    )

    FormRow {
        // The unit is stored by its text; choosing nothing leaves it empty.
        SearchableSelectField(
            etichetă = "Unitate",
            valoare = stare.um,
            optiuni = unitati.map { SelectOption(it.um, it.um, it.umEFactura) },
            modifier = Modifier.fillMaxWidth(),
            label = "Alege unitatea",
            placeholder = "F\u0103r\u0103 unitate setat\u0103",
            helper = "Afi\u0219at\u0103 pe bon \u2014 KG, BUC, SET\u2026",
            onValueChange = { um -> stare.um = um ?: "" },
                              )
    }
}
