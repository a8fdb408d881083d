/*
 * Keeps one shared FiscalPrinter for the whole app, tied to the configured device and transport.
 * get returns the cached instance while that pair is unchanged; otherwise it disconnects the old
 * printer, builds a new one and caches it with its key. release only disconnects, so a later get
 * with the same config returns that same instance. Both methods are synchronized on the object.
 */
package ro.evvarel.pos.fiscal

import android.content.Context

import ro.evvarel.pos.config.FiscalDevice
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.fiscal.custom.CustomPrinter
import ro.evvarel.pos.fiscal.daisy.DaisyPrinter
import ro.evvarel.pos.fiscal.datecs.DatecsPrinter
import ro.evvarel.pos.fiscal.odero.OderoPrinter
import ro.evvarel.pos.fiscal.partner.PartnerEvoPrinter
import ro.evvarel.pos.fiscal.tremol.TremolNativePrinter

/**
 * Singleton simplu: o singură conexiune fiscală pentru întreaga aplicație.
 * Reseteaza conexiunea când se schimba dispozitivul sau modul de transport.
 */
object FiscalDeviceHolder {

    private var printer: FiscalPrinter? = null
    /**
     * Device and transport of the cached printer; null until the first get.
     */
    private var cheieCurenta: String? = null

    @Synchronized
    fun get(context: Context, config: PosConfig): FiscalPrinter {
        val cheie = cheie(config)
        val existing = printer
        if (existing != null && cheieCurenta == cheie) return existing
        existing?.disconnect()
        // Device checks come first; the ZFPLAB transport matters only when the device matches none
        // of the six listed, so DATECS with ZFPLAB still gives DatecsPrinter.
        val nou: FiscalPrinter = when {
            config.fiscalDevice == FiscalDevice.DATECS ->
                DatecsPrinter(context.applicationContext)
            config.fiscalDevice == FiscalDevice.ODERO ->
                OderoPrinter()
            config.fiscalDevice == FiscalDevice.DAISY ->
                DaisyPrinter(context.applicationContext)
            config.fiscalDevice == FiscalDevice.CUSTOM ->
                CustomPrinter(context.applicationContext)
            // Partner FP folosește implementarea Datecs în modul Partner.
            config.fiscalDevice == FiscalDevice.PARTNER_FP ->
                DatecsPrinter(context.applicationContext, partener = true)
            config.fiscalDevice == FiscalDevice.PARTNER_EVO ->
                PartnerEvoPrinter(context.applicationContext)
            config.fiscalTransport == FiscalTransport.ZFPLAB -> ZfpLabPrinter()
            // Implicit: Tremol, varianta nativă.
            else -> TremolNativePrinter(context.applicationContext)
        }
        printer = nou
        cheieCurenta = cheie
        return nou
    }

    @Synchronized
    fun release() {
        printer?.disconnect()
        // Instanța rămâne păstrată; doar se deconectează.
    }

    /**
     * A change to either the device or the transport gives a new key, which forces a new printer
     * in get.
     */
    private fun cheie(config: PosConfig): String = "${config.fiscalDevice.name}:${config.fiscalTransport.name}"
}
