/*
 * Stores PosConfig in a Preferences DataStore named "pos_config" and rebuilds it on every read.
 * config turns each DataStore emission into a complete PosConfig, taking every field from its key.
 * When a key is missing or its enum name no longer parses, it falls back to the PosConfig()
 * defaults. save writes every field back in a single edit. A few fields also consult fallback keys
 * (fiscal_enabled, fiscal_driver, fiscal_server_address) on read. save removes the last two and
 * always writes the current keys, so after one save the current keys alone decide. Keys holds the
 * name and type of every key and is shared by both directions.
 */
package ro.evvarel.pos.config

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.net.URI
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import ro.evvarel.pos.fiscal.FiscalTransport
import ro.evvarel.pos.fiscal.VatClass
import ro.evvarel.pos.net.ApiSettings

/**
 * Declared once at top level, so every PosConfigStore built from any Context reads and writes the
 * same DataStore backed by the "pos_config" file.
 */
private val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "pos_config")

// ── Helperi pentru extragerea gazdei și portului dintr-o adresă URL ───────────

private fun gazdaDinUrl(url: String): String? =
    runCatching { URI(url.trim()).host }.getOrNull()?.takeIf { it.isNotBlank() }

private fun portDinUrl(url: String): Int? =
    runCatching { URI(url.trim()).port }.getOrNull()?.takeIf { it > 0 }

/**
 * Needs only a Context to reach the shared DataStore. It keeps no cached copy of the
 * configuration, so config and save always go through the stored preferences.
 */
class PosConfigStore(private val context: Context) {
    /**
     * A cold Flow: every collector gets the current preferences, and then a freshly built
     * PosConfig after each successful save. A failing read surfaces as an error of this Flow,
     * since nothing here catches it.
     */
    val config: Flow<PosConfig> = context.dataStore.data.map { preferences ->
        val defaults = PosConfig()
        // Built from PosConfig() defaults field by field. Each enum goes through runCatching {
        // valueOf } so an unknown or renamed stored name falls back to the default instead of
        // throwing. gridColoaneTelefon is clamped on read, so a stored 6 becomes 4 and a stored 1
        // becomes 2. Encoded strings (vatRates, operatori, taxe, discounturi) go through their
        // decode functions, and decodeVatRates fills any class missing from the string with
        // DEFAULT_VAT_RATES.
        PosConfig(
            layout = preferences[Keys.layout]?.let { name ->
                runCatching { PosLayout.valueOf(name) }.getOrNull()
            } ?: defaults.layout,
            themeMode = preferences[Keys.themeMode]?.let { name ->
                runCatching { ThemeMode.valueOf(name) }.getOrNull()
            } ?: defaults.themeMode,
            gridDensity = preferences[Keys.gridDensity]?.let { name ->
                runCatching { GridDensity.valueOf(name) }.getOrNull()
            } ?: defaults.gridDensity,
            gridColoaneTelefon = (preferences[Keys.gridColoaneTelefon] ?: defaults.gridColoaneTelefon).coerceIn(2, 4),
            cartOnLeft = preferences[Keys.cartOnLeft] ?: defaults.cartOnLeft,
            showProductImages = preferences[Keys.showProductImages] ?: defaults.showProductImages,
            chenarColorat = preferences[Keys.chenarColorat] ?: defaults.chenarColorat,
            scanFirstCategorii = preferences[Keys.scanFirstCategorii] ?: defaults.scanFirstCategorii,
            scanFirstCameraAuto = preferences[Keys.scanFirstCameraAuto] ?: defaults.scanFirstCameraAuto,
            sortareDupaVanzari = preferences[Keys.sortareDupaVanzari] ?: defaults.sortareDupaVanzari,
            showStock = preferences[Keys.showStock] ?: defaults.showStock,
            showCategoryChips = preferences[Keys.showCategoryChips] ?: defaults.showCategoryChips,
            scannerEnabled = preferences[Keys.scannerEnabled] ?: defaults.scannerEnabled,
            tablesEnabled = preferences[Keys.tablesEnabled] ?: defaults.tablesEnabled,
            kitchenSendEnabled = preferences[Keys.kitchenSendEnabled] ?: defaults.kitchenSendEnabled,
            splitBillEnabled = preferences[Keys.splitBillEnabled] ?: defaults.splitBillEnabled,
            discountsEnabled = preferences[Keys.discountsEnabled] ?: defaults.discountsEnabled,
            customersEnabled = preferences[Keys.customersEnabled] ?: defaults.customersEnabled,
            numpadEnabled = preferences[Keys.numpadEnabled] ?: defaults.numpadEnabled,
            quickTendersEnabled = preferences[Keys.quickTendersEnabled] ?: defaults.quickTendersEnabled,
            hideZeroPriceProducts = preferences[Keys.hideZeroPriceProducts] ?: defaults.hideZeroPriceProducts,
            vatRates = preferences[Keys.vatRates]?.let { decodeVatRates(it) } ?: defaults.vatRates,
            vatIncludedInPrice = preferences[Keys.vatIncludedInPrice] ?: defaults.vatIncludedInPrice,
            serviceChargeEnabled = preferences[Keys.serviceChargeEnabled] ?: defaults.serviceChargeEnabled,
            serviceChargePercent = preferences[Keys.serviceChargePercent] ?: defaults.serviceChargePercent,
            currency = preferences[Keys.currency] ?: defaults.currency,
            storeName = preferences[Keys.storeName] ?: defaults.storeName,
            registerName = preferences[Keys.registerName] ?: defaults.registerName,
            operatori = preferences[Keys.operatori]?.let { decodeOperatori(it) } ?: defaults.operatori,
            masterPasswordEnabled = preferences[Keys.masterPasswordEnabled] ?: defaults.masterPasswordEnabled,
            masterPasswordHash = preferences[Keys.masterPasswordHash] ?: defaults.masterPasswordHash,
            masterRecoveryEmail = preferences[Keys.masterRecoveryEmail] ?: defaults.masterRecoveryEmail,
            deletePasswordEnabled = preferences[Keys.deletePasswordEnabled] ?: defaults.deletePasswordEnabled,
            deletePasswordHash = preferences[Keys.deletePasswordHash] ?: defaults.deletePasswordHash,
            blocareAutomataMinute = preferences[Keys.blocareAutomataMinute] ?: defaults.blocareAutomataMinute,
            taxaCard = preferences[Keys.taxaCard]?.let { decodeTaxa(it, defaults.taxaCard) } ?: defaults.taxaCard,
            taxaProcesare = preferences[Keys.taxaProcesare]?.let { decodeTaxa(it, defaults.taxaProcesare) } ?: defaults.taxaProcesare,
            taxaTransport = preferences[Keys.taxaTransport]?.let { decodeTaxa(it, defaults.taxaTransport) } ?: defaults.taxaTransport,
            taxaAmbalare = preferences[Keys.taxaAmbalare]?.let { decodeTaxa(it, defaults.taxaAmbalare) } ?: defaults.taxaAmbalare,
            taxeVatClass = preferences[Keys.taxeVatClass]?.let { runCatching { VatClass.valueOf(it) }.getOrNull() }
                ?: defaults.taxeVatClass,
            discounturi = preferences[Keys.discounturi]?.let { decodeDiscounturi(it) } ?: defaults.discounturi,
            fiscalDevice = preferences[Keys.fiscalDevice]?.let { runCatching { FiscalDevice.valueOf(it) }.getOrNull() }
                ?: preferences[Keys.fiscalEnabledLegacy]?.let { if (it) FiscalDevice.TREMOL else FiscalDevice.NONE }
                ?: defaults.fiscalDevice,
            fiscalTransport = if (preferences[Keys.fiscalDriverLegacy] == "ZFPLAB_SERVER") {
                // A fiscal_driver value of "ZFPLAB_SERVER" overrides even a stored
                // fiscal_transport. save removes that key, so from the first save onward
                // fiscal_transport alone decides.
                FiscalTransport.ZFPLAB
            } else {
                // Used whenever the fallback driver key is absent or holds any other value. An
                // unparsable name falls back to BLUETOOTH, the default.
                preferences[Keys.fiscalTransport]?.let { runCatching { FiscalTransport.valueOf(it) }.getOrNull() }
                    ?: defaults.fiscalTransport
            },
            fiscalBtDeviceName = preferences[Keys.fiscalBtDeviceName] ?: defaults.fiscalBtDeviceName,
            fiscalTcpHost = preferences[Keys.fiscalTcpHost] ?: defaults.fiscalTcpHost,
            fiscalTcpPort = preferences[Keys.fiscalTcpPort] ?: defaults.fiscalTcpPort,
            fiscalTcpPassword = preferences[Keys.fiscalTcpPassword] ?: defaults.fiscalTcpPassword,
            fiscalUsbDevice = preferences[Keys.fiscalUsbDevice] ?: defaults.fiscalUsbDevice,
            fiscalUsbBaud = preferences[Keys.fiscalUsbBaud] ?: defaults.fiscalUsbBaud,
            fiscalZfpLabHost = preferences[Keys.fiscalZfpLabHost]
                ?: preferences[Keys.fiscalServerAddressLegacy]?.let { gazdaDinUrl(it) }
                ?: defaults.fiscalZfpLabHost,
            fiscalZfpLabPort = preferences[Keys.fiscalZfpLabPort]
                ?: preferences[Keys.fiscalServerAddressLegacy]?.let { portDinUrl(it) }
                ?: defaults.fiscalZfpLabPort,
            fiscalZfpLabSettings = preferences[Keys.fiscalZfpLabSettings]
                ?: defaults.fiscalZfpLabSettings,
            fiscalPrintColumns = preferences[Keys.fiscalPrintColumns] ?: defaults.fiscalPrintColumns,
            fiscalPrintInvoice = preferences[Keys.fiscalPrintInvoice] ?: defaults.fiscalPrintInvoice,
            fiscalQrPeBon = preferences[Keys.fiscalQrPeBon] ?: defaults.fiscalQrPeBon,
            oderoPlataCard = preferences[Keys.oderoPlataCard] ?: defaults.oderoPlataCard,
            // POSTPONED salvat înainte de corecția modului de tipărire se citește ca BUFFERED
            fiscalPrintMode = (preferences[Keys.fiscalPrintMode]
                ?.let { runCatching { FiscalPrintMode.valueOf(it) }.getOrNull() }
                ?: defaults.fiscalPrintMode).let { m ->
                if (m == FiscalPrintMode.POSTPONED && preferences[Keys.corectatModTiparire] != true) {
                    // Until corectat_mod_tiparire_v1 is true, a stored POSTPONED is returned as
                    // BUFFERED; every other mode passes through unchanged. save always sets the
                    // flag, so a POSTPONED chosen and saved afterwards is kept.
                    FiscalPrintMode.BUFFERED
                } else m
            },
            fiscalOperatorNumber = preferences[Keys.fiscalOperatorNumber] ?: defaults.fiscalOperatorNumber,
            fiscalOperatorPassword = preferences[Keys.fiscalOperatorPassword] ?: defaults.fiscalOperatorPassword,
            fiscalServiceVatClass = preferences[Keys.fiscalServiceVatClass]
                ?.let { runCatching { VatClass.valueOf(it) }.getOrNull() }
                ?: defaults.fiscalServiceVatClass,
            bacsisActiv = preferences[Keys.bacsisActiv] ?: defaults.bacsisActiv,
            bacsisProcente = preferences[Keys.bacsisProcente]?.split(',')
                ?.mapNotNull { it.trim().toIntOrNull() }?.filter { it in 1..15 }
                ?.distinct()?.sorted() ?: defaults.bacsisProcente,
            bacsisClasaTva = preferences[Keys.bacsisClasaTva]
                ?.let { runCatching { VatClass.valueOf(it) }.getOrNull() }
                ?: defaults.bacsisClasaTva,
            bacsisText = preferences[Keys.bacsisText] ?: defaults.bacsisText,
            fiscalKeepCartOnFailure = preferences[Keys.fiscalKeepCartOnFailure] ?: defaults.fiscalKeepCartOnFailure,
            catalogSource = preferences[Keys.catalogSource]
                ?.let { runCatching { CatalogSource.valueOf(it) }.getOrNull() }
                ?: defaults.catalogSource,
            sincronizareCatalogMinute = preferences[Keys.sincronizareCatalogMinute] ?: defaults.sincronizareCatalogMinute,
            operatoriDinSedona = preferences[Keys.operatoriDinSedona] ?: defaults.operatoriDinSedona,
            api = ApiSettings(
                baseUrl = preferences[Keys.apiBaseUrl] ?: defaults.api.baseUrl,
                token = preferences[Keys.apiToken] ?: defaults.api.token,
                store = preferences[Keys.apiStore] ?: defaults.api.store,
                registerName = preferences[Keys.apiRegisterName] ?: defaults.api.registerName,
                idFirma = preferences[Keys.apiIdFirma] ?: defaults.api.idFirma,
                numeFirma = preferences[Keys.apiNumeFirma] ?: defaults.api.numeFirma,
                idGestiune = preferences[Keys.apiIdGestiune] ?: defaults.api.idGestiune,
                numeGestiune = preferences[Keys.apiNumeGestiune] ?: defaults.api.numeGestiune,
            ),
        )
    }

    /**
     * Writes every PosConfig field unconditionally, so a config holding defaults stores those
     * defaults explicitly. Passing a copy of the value from config with one field changed is how a
     * single setting is updated without losing the others.
     */
    suspend fun save(c: PosConfig) {
        // DataStore edit applies the whole block as one atomic read-modify-write. Collectors of
        // config therefore see either none or all of these writes.
        context.dataStore.edit { preferences ->
            // curăță cheile vechi de driver/adresă folosite doar la migrare
            preferences.remove(Keys.fiscalDriverLegacy)
            // Once both fallback keys are gone, the ZFPLAB override and the host/port parsing from
            // fiscal_server_address stop applying on later reads. fiscal_enabled stays, but
            // fiscal_device is always written below, so it is no longer consulted.
            preferences.remove(Keys.fiscalServerAddressLegacy)
            // după orice salvare, modul de tipărire e considerat deja corectat
            preferences[Keys.corectatModTiparire] = true
            // Enums are stored by name, which is why the read side parses them with valueOf and a
            // fallback; renaming a constant resets that setting to its default.
            preferences[Keys.layout] = c.layout.name
            preferences[Keys.themeMode] = c.themeMode.name
            preferences[Keys.gridDensity] = c.gridDensity.name
            // Saved as given without clamping; the 2..4 limit is applied only when the value is
            // read back.
            preferences[Keys.gridColoaneTelefon] = c.gridColoaneTelefon
            preferences[Keys.cartOnLeft] = c.cartOnLeft
            preferences[Keys.showProductImages] = c.showProductImages
            preferences[Keys.chenarColorat] = c.chenarColorat
            preferences[Keys.scanFirstCategorii] = c.scanFirstCategorii
            preferences[Keys.scanFirstCameraAuto] = c.scanFirstCameraAuto
            preferences[Keys.sortareDupaVanzari] = c.sortareDupaVanzari
            preferences[Keys.showStock] = c.showStock
            preferences[Keys.showCategoryChips] = c.showCategoryChips
            preferences[Keys.scannerEnabled] = c.scannerEnabled
            preferences[Keys.tablesEnabled] = c.tablesEnabled
            preferences[Keys.kitchenSendEnabled] = c.kitchenSendEnabled
            preferences[Keys.splitBillEnabled] = c.splitBillEnabled
            preferences[Keys.discountsEnabled] = c.discountsEnabled
            preferences[Keys.customersEnabled] = c.customersEnabled
            preferences[Keys.numpadEnabled] = c.numpadEnabled
            preferences[Keys.quickTendersEnabled] = c.quickTendersEnabled
            preferences[Keys.hideZeroPriceProducts] = c.hideZeroPriceProducts
            preferences[Keys.vatRates] = encodeVatRates(c.vatRates)
            preferences[Keys.vatIncludedInPrice] = c.vatIncludedInPrice
            preferences[Keys.serviceChargeEnabled] = c.serviceChargeEnabled
            preferences[Keys.serviceChargePercent] = c.serviceChargePercent
            preferences[Keys.currency] = c.currency
            preferences[Keys.storeName] = c.storeName
            preferences[Keys.registerName] = c.registerName
            // Operators, taxe and discounturi are each kept in one string key through their encode
            // functions, matched by the decode calls in config.
            preferences[Keys.operatori] = encodeOperatori(c.operatori)
            preferences[Keys.masterPasswordEnabled] = c.masterPasswordEnabled
            preferences[Keys.masterPasswordHash] = c.masterPasswordHash
            preferences[Keys.masterRecoveryEmail] = c.masterRecoveryEmail
            preferences[Keys.deletePasswordEnabled] = c.deletePasswordEnabled
            preferences[Keys.deletePasswordHash] = c.deletePasswordHash
            preferences[Keys.blocareAutomataMinute] = c.blocareAutomataMinute
            // decodeTaxa receives the field's default Taxa on read, so each of the four taxes is
            // encoded separately under its own key.
            preferences[Keys.taxaCard] = encodeTaxa(c.taxaCard)
            preferences[Keys.taxaProcesare] = encodeTaxa(c.taxaProcesare)
            preferences[Keys.taxaTransport] = encodeTaxa(c.taxaTransport)
            preferences[Keys.taxaAmbalare] = encodeTaxa(c.taxaAmbalare)
            preferences[Keys.taxeVatClass] = c.taxeVatClass.name
            preferences[Keys.discounturi] = encodeDiscounturi(c.discounturi)
            // Writing the device name here is what makes the fiscal_enabled fallback unreachable
            // on later reads, since that fallback is only tried when fiscal_device is missing.
            preferences[Keys.fiscalDevice] = c.fiscalDevice.name
            // Host and port are written even when blank or default. Once present, these keys win
            // over any host or port parsed from fiscal_server_address on read.
            preferences[Keys.fiscalZfpLabHost] = c.fiscalZfpLabHost
            preferences[Keys.fiscalZfpLabPort] = c.fiscalZfpLabPort
            preferences[Keys.fiscalZfpLabSettings] = c.fiscalZfpLabSettings
            preferences[Keys.fiscalPrintColumns] = c.fiscalPrintColumns
            preferences[Keys.fiscalPrintInvoice] = c.fiscalPrintInvoice
            preferences[Keys.fiscalQrPeBon] = c.fiscalQrPeBon
            preferences[Keys.oderoPlataCard] = c.oderoPlataCard
            // Only the transport name is stored. Whether the chosen device supports it is checked
            // later by PosConfig.fiscalReady, not here.
            preferences[Keys.fiscalTransport] = c.fiscalTransport.name
            preferences[Keys.fiscalBtDeviceName] = c.fiscalBtDeviceName
            preferences[Keys.fiscalTcpHost] = c.fiscalTcpHost
            preferences[Keys.fiscalTcpPort] = c.fiscalTcpPort
            preferences[Keys.fiscalTcpPassword] = c.fiscalTcpPassword
            preferences[Keys.fiscalUsbDevice] = c.fiscalUsbDevice
            preferences[Keys.fiscalUsbBaud] = c.fiscalUsbBaud
            preferences[Keys.catalogSource] = c.catalogSource.name
            preferences[Keys.sincronizareCatalogMinute] = c.sincronizareCatalogMinute
            preferences[Keys.operatoriDinSedona] = c.operatoriDinSedona
            // Written together with the corectat_mod_tiparire_v1 flag set earlier in this block,
            // so the value saved here is read back unchanged.
            preferences[Keys.fiscalPrintMode] = c.fiscalPrintMode.name
            preferences[Keys.fiscalOperatorNumber] = c.fiscalOperatorNumber
            preferences[Keys.fiscalOperatorPassword] = c.fiscalOperatorPassword
            preferences[Keys.fiscalServiceVatClass] = c.fiscalServiceVatClass.name
            preferences[Keys.bacsisActiv] = c.bacsisActiv
            // Saved as "5,10". On read the text is split on commas, trimmed and parsed, values
            // outside 1..15 are dropped, and the rest are deduplicated and sorted. For example
            // "10, 5,abc,20,5" becomes [5, 10]. An empty string yields an empty list, not the
            // default.
            preferences[Keys.bacsisProcente] = c.bacsisProcente.joinToString(",")
            preferences[Keys.bacsisClasaTva] = c.bacsisClasaTva.name
            preferences[Keys.bacsisText] = c.bacsisText
            preferences[Keys.fiscalKeepCartOnFailure] = c.fiscalKeepCartOnFailure
            // The ApiSettings fields are stored under separate keys and rebuilt into one
            // ApiSettings on read, each falling back to the default ApiSettings value.
            preferences[Keys.apiBaseUrl] = c.api.baseUrl
            preferences[Keys.apiToken] = c.api.token
            preferences[Keys.apiStore] = c.api.store
            preferences[Keys.apiRegisterName] = c.api.registerName
            preferences[Keys.apiIdFirma] = c.api.idFirma
            preferences[Keys.apiNumeFirma] = c.api.numeFirma
            preferences[Keys.apiIdGestiune] = c.api.idGestiune
            preferences[Keys.apiNumeGestiune] = c.api.numeGestiune
        }
    }

    /**
     * The key names are the strings stored on disk, so renaming one makes existing values
     * unreadable and resets them to defaults. Each key's type must also match the type stored
     * under its name.
     */
    private object Keys {
        val layout = stringPreferencesKey("layout")
        val themeMode = stringPreferencesKey("theme_mode")
        val gridDensity = stringPreferencesKey("grid_density")
        val gridColoaneTelefon = intPreferencesKey("grid_coloane_telefon")
        val cartOnLeft = booleanPreferencesKey("cart_on_left")
        val showProductImages = booleanPreferencesKey("show_product_images")
        val chenarColorat = booleanPreferencesKey("chenar_colorat")
        val scanFirstCategorii = booleanPreferencesKey("scan_first_categorii")
        val scanFirstCameraAuto = booleanPreferencesKey("scan_first_camera_auto")
        val sortareDupaVanzari = booleanPreferencesKey("sortare_dupa_vanzari")
        val showStock = booleanPreferencesKey("show_stock")
        val showCategoryChips = booleanPreferencesKey("show_category_chips")
        val scannerEnabled = booleanPreferencesKey("scanner_enabled")
        val tablesEnabled = booleanPreferencesKey("tables_enabled")
        val kitchenSendEnabled = booleanPreferencesKey("kitchen_send_enabled")
        val splitBillEnabled = booleanPreferencesKey("split_bill_enabled")
        val discountsEnabled = booleanPreferencesKey("discounts_enabled")
        val customersEnabled = booleanPreferencesKey("customers_enabled")
        val numpadEnabled = booleanPreferencesKey("numpad_enabled")
        val quickTendersEnabled = booleanPreferencesKey("quick_tenders_enabled")
        val hideZeroPriceProducts = booleanPreferencesKey("hide_zero_price")
        val vatRates = stringPreferencesKey("vat_rates")
        val vatIncludedInPrice = booleanPreferencesKey("vat_included")
        val serviceChargeEnabled = booleanPreferencesKey("service_charge_enabled")
        /**
         * The only double key; serviceChargePercent is stored as a Double, not as text.
         */
        val serviceChargePercent = doublePreferencesKey("service_charge_percent")
        val currency = stringPreferencesKey("currency")
        val storeName = stringPreferencesKey("store_name")
        val registerName = stringPreferencesKey("register_name")
        /**
         * Holds the encoded operator list; an absent key means no local operators.
         */
        val operatori = stringPreferencesKey("operatori")
        val masterPasswordEnabled = booleanPreferencesKey("master_pass_on")
        val masterPasswordHash = stringPreferencesKey("master_pass_hash")
        val masterRecoveryEmail = stringPreferencesKey("master_recovery_email")
        val deletePasswordEnabled = booleanPreferencesKey("delete_pass_on")
        val deletePasswordHash = stringPreferencesKey("delete_pass_hash")
        val blocareAutomataMinute = intPreferencesKey("blocare_automata_minute")
        val taxaCard = stringPreferencesKey("taxa_card")
        val taxaProcesare = stringPreferencesKey("taxa_procesare")
        val taxaTransport = stringPreferencesKey("taxa_transport")
        val taxaAmbalare = stringPreferencesKey("taxa_ambalare")
        val taxeVatClass = stringPreferencesKey("taxe_vat_class")
        val discounturi = stringPreferencesKey("discounturi")
        /**
         * Read first for the fiscal device. Only when it is missing does the boolean
         * fiscal_enabled decide, mapping true to TREMOL and false to NONE.
         */
        val fiscalDevice = stringPreferencesKey("fiscal_device")
        // LEGACY (boolean): citit doar ca fallback de migrare
        val fiscalEnabledLegacy = booleanPreferencesKey("fiscal_enabled")
        // LEGACY: selecția veche de driver și adresa de server;
        // păstrate doar pentru migrare/curățare a cheilor vechi.
        val fiscalDriverLegacy = stringPreferencesKey("fiscal_driver")
        /**
         * A full URL from which gazdaDinUrl and portDinUrl take host and port, used only when the
         * ZFPLab host or port keys are absent.
         */
        val fiscalServerAddressLegacy = stringPreferencesKey("fiscal_server_address")
        // marchează că modul de tipărire a fost deja corectat
        // (până atunci, POSTPONED se citește ca BUFFERED).
        val corectatModTiparire = booleanPreferencesKey("corectat_mod_tiparire_v1")
        /**
         * The current ZFPLab host and port keys, which take precedence over the fallback address
         * on read.
         */
        val fiscalZfpLabHost = stringPreferencesKey("fiscal_zfplab_host")
        val fiscalZfpLabPort = intPreferencesKey("fiscal_zfplab_port")
        val fiscalZfpLabSettings = stringPreferencesKey("fiscal_zfplab_settings")
        val fiscalPrintColumns = intPreferencesKey("fiscal_print_columns")
        val fiscalPrintInvoice = booleanPreferencesKey("fiscal_print_invoice")
        val fiscalQrPeBon = booleanPreferencesKey("fiscal_qr_bon")
        val oderoPlataCard = booleanPreferencesKey("odero_plata_card")
        val fiscalTransport = stringPreferencesKey("fiscal_transport")
        val fiscalBtDeviceName = stringPreferencesKey("fiscal_bt_device")
        val fiscalTcpHost = stringPreferencesKey("fiscal_tcp_host")
        val fiscalTcpPort = intPreferencesKey("fiscal_tcp_port")
        val fiscalTcpPassword = stringPreferencesKey("fiscal_tcp_password")
        val fiscalUsbDevice = stringPreferencesKey("fiscal_usb_device")
        val fiscalUsbBaud = intPreferencesKey("fiscal_usb_baud")
        val catalogSource = stringPreferencesKey("catalog_source")
        val sincronizareCatalogMinute = intPreferencesKey("catalog_sync_minute")
        val operatoriDinSedona = booleanPreferencesKey("operatori_din_sedona")
        val fiscalPrintMode = stringPreferencesKey("fiscal_print_mode")
        val fiscalOperatorNumber = intPreferencesKey("fiscal_operator_number")
        val fiscalOperatorPassword = stringPreferencesKey("fiscal_operator_password")
        val fiscalServiceVatClass = stringPreferencesKey("fiscal_service_vat")
        val bacsisActiv = booleanPreferencesKey("bacsis_activ")
        /**
         * Comma-separated integers, parsed and filtered on read as described at save.
         */
        val bacsisProcente = stringPreferencesKey("bacsis_procente")
        val bacsisClasaTva = stringPreferencesKey("bacsis_tva")
        val bacsisText = stringPreferencesKey("bacsis_text")
        val fiscalKeepCartOnFailure = booleanPreferencesKey("fiscal_keep_cart")
        val apiBaseUrl = stringPreferencesKey("api_base_url")
        val apiToken = stringPreferencesKey("api_token")
        val apiStore = stringPreferencesKey("api_store")
        val apiRegisterName = stringPreferencesKey("api_register_name")
        /**
         * The two identifiers under api are int keys, unlike the other api fields, which are
         * strings.
         */
        val apiIdFirma = intPreferencesKey("api_id_firma")
        val apiNumeFirma = stringPreferencesKey("api_nume_firma")
        val apiIdGestiune = intPreferencesKey("api_id_gestiune")
        val apiNumeGestiune = stringPreferencesKey("api_nume_gestiune")
    }
}
