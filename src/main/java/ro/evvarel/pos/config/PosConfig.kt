package ro.evvarel.pos.config

import ro.evvarel.pos.data.Tender
import ro.evvarel.pos.fiscal.FiscalPaymentType
import ro.evvarel.pos.fiscal.VatClass
import java.util.Locale
import ro.evvarel.pos.fiscal.FiscalTransport
import ro.evvarel.pos.net.ApiSettings

/**
 * Cotele de TVA implicite per clasă. Cotele decodate le suprascriu per clasă.
 */
val DEFAULT_VAT_RATES: Map<VatClass, Double?> = mapOf(
    VatClass.A to 21.0, VatClass.B to 11.0, VatClass.C to 0.0,
    VatClass.D to 0.0, VatClass.E to null, VatClass.OTHER to null
)

/** Formatează un procent (ex. 21.0 → "21%", 9.5 → "9,5%"). */
fun formatPercent(value: Double): String =
    if (value % 1.0 == 0.0) "${value.toInt()}%"
    else String.format(Locale("ro", "RO"), "%.1f%%", value)

/** Serializare compactă a cotelor: "A=21.0;B=11.0;...". */
fun encodeVatRates(rates: Map<VatClass, Double?>): String =
    VatClass.entries.joinToString(";") { "${it.name}=${rates[it]?.toString().orEmpty()}" }

fun decodeVatRates(encoded: String): Map<VatClass, Double?> {
    val parsed = encoded.split(";").mapNotNull {
        val part = it.split("=", limit = 2)
        if (part.size != 2) return@mapNotNull null
        // Unknown class names are skipped rather than failing the whole decode.
        val vc = runCatching { VatClass.valueOf(part[0]) }.getOrNull() ?: return@mapNotNull null
        vc to part[1].toDoubleOrNull()
    }.toMap()
    // Parsed entries override the defaults per class, and classes absent from the string keep
    // their default. An empty or non-numeric value parses to null, so "A=" clears A's rate instead
    // of falling back to 21.
    return DEFAULT_VAT_RATES + parsed
}

fun Tender.toFiscalPaymentType(): FiscalPaymentType = when (this) {
    Tender.CASH -> FiscalPaymentType.P0
    Tender.CARD -> FiscalPaymentType.P1
    // MOBILE is reported under the same fiscal payment type as CARD.
    Tender.MOBILE -> FiscalPaymentType.P1
    Tender.VOUCHER -> FiscalPaymentType.P3
}

/**
 * Configuratia POS-ului: layout, functionalitati, TVA, casa de marcat, operatori, parole,
 * taxe aditionale, discounturi si setarile de conectare la server.
 */
data class PosConfig(
    // ---- Layout & vizual ----
    val layout: PosLayout = PosLayout.CLASSIC_GRID,
    val themeMode: ThemeMode = ThemeMode.SYSTEM,
    val gridDensity: GridDensity = GridDensity.AUTO,
    /** Numarul de coloane al gridului de produse pe telefon. */
    val gridColoaneTelefon: Int = 3,
    val cartOnLeft: Boolean = false,
    val showProductImages: Boolean = true,
    val chenarColorat: Boolean = true,
    /** Optiuni pentru layout-ul scan-first si sortarea produselor dupa vanzari. Implicit OFF. */
    val scanFirstCategorii: Boolean = false,
    val scanFirstCameraAuto: Boolean = false,
    val sortareDupaVanzari: Boolean = false,
    val showStock: Boolean = true,
    val showCategoryChips: Boolean = true,

    // ---- Functionalitati ----
    val scannerEnabled: Boolean = false,
    val tablesEnabled: Boolean = false,
    val kitchenSendEnabled: Boolean = false,
    val splitBillEnabled: Boolean = false,
    val discountsEnabled: Boolean = true,
    val customersEnabled: Boolean = false,
    val numpadEnabled: Boolean = false,
    val quickTendersEnabled: Boolean = true,
    /** Ascunde produsele cu pret 0. */
    val hideZeroPriceProducts: Boolean = true,

    // ---- TVA & taxa de serviciu ----
    /** Cotele de TVA (%) pe clase; o clasa lipsa inseamna "fara TVA". */
    val vatRates: Map<VatClass, Double?> = DEFAULT_VAT_RATES,
    val vatIncludedInPrice: Boolean = true,
    val serviceChargeEnabled: Boolean = false,
    val serviceChargePercent: Double = 10.0,

    // ---- Brand bon ----
    val currency: String = "lei",
    val storeName: String = "Magazinul meu",
    val registerName: String = "Casa 1",

    // ---- Fiscal: toate setarile casei ----
    /**
     * [FiscalDevice.NONE] = fara casa de marcat. Orice alta casa se alege explicit din
     * Setari → Casa de marcat.
     */
    val fiscalDevice: FiscalDevice = FiscalDevice.NONE,
    val fiscalTransport: FiscalTransport = FiscalTransport.BLUETOOTH,
    /** Numele dispozitivului Bluetooth al casei. */
    val fiscalBtDeviceName: String = "",
    val fiscalTcpHost: String = "",
    val fiscalTcpPort: Int = 8000,
    val fiscalTcpPassword: String = "",
    /** Dispozitivul USB ales. */
    val fiscalUsbDevice: String = "",
    val fiscalUsbBaud: Int = 115200,
    /** Transportul ZFPLab: adresa calculatorului care ruleaza ZFPLabServer. */
    val fiscalZfpLabHost: String = "",
    val fiscalZfpLabPort: Int = 4444,
    val fiscalZfpLabSettings: String = "",
    /** Numarul de coloane al bonului fiscal. */
    val fiscalPrintColumns: Int = 32,
    val fiscalPrintInvoice: Boolean = true,
    /** Tipareste un cod QR pe bon. */
    val fiscalQrPeBon: Boolean = false,
    /** Plata cu card prin Odero. */
    val oderoPlataCard: Boolean = true,
    val fiscalPrintMode: FiscalPrintMode = FiscalPrintMode.BUFFERED,
    /** Operatorul si parola lui pe casa de marcat. */
    val fiscalOperatorNumber: Int = 1,
    val fiscalOperatorPassword: String = "0000",
    /** Clasa de TVA a articolelor-serviciu. */
    val fiscalServiceVatClass: VatClass = VatClass.A,

    // ---- Bacsis ----
    /** Activeaza bacsisul cu procentele de mai jos. */
    val bacsisActiv: Boolean = false,
    /** Procentele oferite clientului, in ordine de afisare (implicit 5% si 10%). */
    val bacsisProcente: List<Int> = listOf(5, 10),
    /** Clasa de TVA a liniei de bacsis incasat. */
    val bacsisClasaTva: VatClass = VatClass.E,
    /** Textul afisat la alegerea bacsisului. */
    val bacsisText: String = "Opțional, vă rugăm să selectați un bacșiș pentru ospătarul dvs., dacă serviciile noastre au fost pe măsura așteptărilor.",
    /** Pastreaza cosul daca emiterea bonului esueaza. */
    val fiscalKeepCartOnFailure: Boolean = true,

    // ---- Catalog produse ----
    /** Sursa catalogului de produse (implicit serverul). */
    val catalogSource: CatalogSource = CatalogSource.SERVER,
    /** Intervalul de sincronizare a catalogului, in minute. */
    val sincronizareCatalogMinute: Int = 15,

    // ---- Operatori ----
    /** Operatorii locali ai POS-ului. */
    val operatori: List<OperatorPos> = emptyList(),
    /** Operatorii se iau de pe server (doar cand catalogul vine de pe server). */
    val operatoriDinSedona: Boolean = false,

    // ---- Parola master ----
    /** Parola master locala (hash) si email-ul de recuperare. */
    val masterPasswordEnabled: Boolean = false,
    val masterPasswordHash: String = "",
    val masterRecoveryEmail: String = "",

    // ---- Parola stergere ----
    /** Parola ceruta la stergere (hash). */
    val deletePasswordEnabled: Boolean = false,
    val deletePasswordHash: String = "",
    /** Minutele dupa care operatorul e blocat automat; 0 = dezactivat. */
    val blocareAutomataMinute: Int = 0,

    // ---- Taxe aditionale (card / procesare / transport / ambalare) ----
    val taxaCard: Taxa = Taxa(),
    val taxaProcesare: Taxa = Taxa(),
    val taxaTransport: Taxa = Taxa(),
    val taxaAmbalare: Taxa = Taxa(),
    /** Clasa de TVA a taxelor aditionale (cota efectiva prin [vatRate]). */
    val taxeVatClass: VatClass = VatClass.A,
    /** Regulile de discount. */
    val discounturi: List<RegulaDiscount> = emptyList(),

    // ---- Server ----
    /** Setarile de conectare la server. */
    val api: ApiSettings = ApiSettings(),
) {
    /** Mesele sunt active si in layout-ul ORDERS_BOARD. */
    val effectiveTables: Boolean get() = tablesEnabled || layout == PosLayout.ORDERS_BOARD

    /** Layout-ul scan-first pune mereu cosul in stanga. */
    val effectiveCartOnLeft: Boolean get() = cartOnLeft || layout == PosLayout.SCAN_FIRST

    // ---- Fiscal: derivari ----
    /** Exista un aparat configurat? (NONE = fara casa). */
    val fiscalEnabled: Boolean get() = fiscalDevice != FiscalDevice.NONE

    // The lock needs both the flag and a non-blank hash; an enabled flag with an empty or
    // whitespace-only hash leaves the POS unlocked.
    val masterLockat: Boolean get() = masterPasswordEnabled && masterPasswordHash.isNotBlank()
    /** Operatorii de pe server se folosesc doar cand catalogul vine de pe server. */
    val folosesteOperatoriSedona: Boolean get() = operatoriDinSedona &&
        catalogSource == CatalogSource.SERVER
    /** Autentificarea se cere cand exista operatori locali sau de pe server. */
    val cereAutentificare: Boolean get() = operatori.isNotEmpty() || folosesteOperatoriSedona
    // Same rule as the master lock: deletion is protected only when the flag is on and a non-blank
    // hash is stored.
    val stergereLockata: Boolean get() = deletePasswordEnabled && deletePasswordHash.isNotBlank()

    /** Blocarea automată are sens doar dacă există cine se autentifică. */
    val blocareAutomataActiva: Boolean get() = blocareAutomataMinute > 0 && cereAutentificare

    /** Regulile de discount active, cand discounturile sunt pornite. */
    val discounturiActive: List<RegulaDiscount> get() =
        if (discountsEnabled) discounturi.filter { it.activa } else emptyList()
    /** Exista vreo taxa activa? */
    val areTaxe: Boolean get() = taxaCard.efectiva || taxaProcesare.efectiva ||
        taxaTransport.efectiva || taxaAmbalare.efectiva

    /** Cota de TVA (%) pentru o clasa, sau null daca lipseste. */
    fun vatRate(vatClass: VatClass): Double? = vatRates[vatClass]

    // Only a class missing from vatRates falls back to the "fără TVA" text; a class mapped to 0.0
    // still goes through formatPercent.
    fun vatLabel(vatClass: VatClass): String = vatRate(vatClass)?.let { formatPercent(it) } ?: "fără TVA"

    // ---- Sursa de date + transportul fiscal ----

    /** Catalogul vine din retea cand POS-ul e asociat. */
    val usesNetworkCatalog: Boolean get() = api.paired

    /** Adresa de baza a serverului ZFPLab; 127.0.0.1 daca adresa nu e completata. */
    val zfpLabBaseUrl: String
        get() = "http://${fiscalZfpLabHost.trim().ifBlank { "127.0.0.1" }}:$fiscalZfpLabPort/"

    /** Casa e aleasa, conexiunea e suportata de casa si are datele necesare. */
    val fiscalReady: Boolean
        get() = fiscalEnabled && fiscalTransport in fiscalDevice.transporturi && when (fiscalTransport) {
            // Each branch must stay in step with the matching check in motivFiscalInactiv, so that
            // the reason is null exactly when fiscalReady is true.
            FiscalTransport.BLUETOOTH -> fiscalBtDeviceName.isNotBlank()
            // A whitespace-only host counts as missing, because isNotBlank is used.
            FiscalTransport.TCP -> fiscalTcpHost.isNotBlank()
            FiscalTransport.ZFPLAB -> fiscalZfpLabHost.isNotBlank()
            // USB readiness does not look at fiscalUsbDevice, so an empty device selection still
            // counts as ready.
            FiscalTransport.USB -> true
        }

    /** De ce nu se poate emite bonul fiscal, in cuvinte pentru utilizator (null = niciun motiv). */
    val motivFiscalInactiv: String?
        get() = when {
            // The conditions are checked in order and the first match wins. A missing device is
            // reported before anything about the transport.
            !fiscalEnabled  -> "Nicio casă de marcat aleasă în Setări → Casă de marcat."
            // The transport check comes before the per-transport field checks. An unsupported
            // transport is reported even when its address or device name is also empty.
            fiscalTransport !in fiscalDevice.transporturi ->
                "Casa ${fiscalDevice.title} nu se poate lega prin ${fiscalTransport.title}. " +
                    "Alege conexiunea în Setări → Casă de marcat."
            // This reason and the two below mirror the checks in fiscalReady. USB has no field
            // check, so it falls through to null.
            fiscalTransport == FiscalTransport.BLUETOOTH && fiscalBtDeviceName.isBlank() ->
                "Nu e ales niciun dispozitiv Bluetooth în Setări → Casă de marcat."
            // Blank rather than empty, so a host of only spaces produces this message too.
            fiscalTransport == FiscalTransport.TCP && fiscalTcpHost.isBlank() ->
                "Lipsește adresa IP a casei în Setări → Casă de marcat."
            // Uses the same blank test as fiscalReady, not the trimmed value used by
            // zfpLabBaseUrl. Both agree because a blank host trims to empty.
            fiscalTransport == FiscalTransport.ZFPLAB && fiscalZfpLabHost.isBlank() ->
                "Lipsește adresa calculatorului cu ZFPLabServer în Setări → Casă de marcat."
            else -> null
        }
}
