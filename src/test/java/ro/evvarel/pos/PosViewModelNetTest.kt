/*
 * Covers three flows driven through PosViewModel. The first pairs with the back office, syncs the
 * company, stock location and catalog, and sends a cash sale. The second loads Sedona operators
 * and logs one in. The third opens a table, sends kitchen tickets and handles failed print jobs.
 * ApiServer and PrinterServer listen locally. Each test acts on the view model, waits with settle
 * and then reads what the servers received. Both servers are closed after each test and
 * BackendGestiune.uita() is called.
 */
package ro.evvarel.pos

import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ro.evvarel.pos.config.PosConfig
import ro.evvarel.pos.core.Money
import ro.evvarel.pos.data.OrderState
import ro.evvarel.pos.data.Product
import ro.evvarel.pos.data.Tender
import ro.evvarel.pos.data.sala.FelObiect
import ro.evvarel.pos.data.sala.ObiectSala
import ro.evvarel.pos.net.BackendGestiune
import ro.evvarel.pos.net.Gestiune
import ro.evvarel.pos.stubs.ApiServer
import ro.evvarel.pos.stubs.PrinterServer
import ro.evvarel.pos.tiparire.ConfigTiparire
import ro.evvarel.pos.tiparire.Departament
import ro.evvarel.pos.tiparire.Imprimanta

/** Back-office link and tables with kitchen tickets, through the view model and the stand-ins in stubs/. */
@RunWith(RobolectricTestRunner::class)
class PosViewModelNetTest : PosViewModelTestBase() {
    /**
     * Built with "facturis"; the Sedona test creates and closes its own server built with
     * "sedona".
     */
    private val server = ApiServer("facturis")
    private val bucatarie = PrinterServer()

    @After fun stop() { server.close(); bucatarie.close(); BackendGestiune.uita() }

    /**
     * Waits for the request to finish, returns its state and dismisses the dialog, so the next
     * call does not meet an old result.
     */
    private fun PosViewModel.net(): NetUiState {
        settle { net.value !is NetUiState.Working }
        return net.value.also { dismissNetDialog() }
    }

    @Test fun pairSyncCompanyStockLocationAndSendTheSale() {
        val vm = viewModel(PosConfig())
        // Text that is not a code is rejected with false. The server's code returns true, but its
        // token lands asynchronously.
        assertFalse(vm.applyPairingCode("nu e un cod"))
        assertTrue(vm.applyPairingCode(server.codImperechere))
        settle { vm.config.value.api.token == server.token }
        // Without a Full licence the back-office link is refused.
        vm.pairWithServer()
        assertTrue((vm.net() as NetUiState.Failed).error.message.contains("licența Full"))

        // Lets the same view model pair once back-office access is allowed.
        vm.gestiunePermisa = true
        vm.pairWithServer()
        assertEquals(NetUiState.Paired("Casa 1", "Magazin Test"), vm.net())
        settle { vm.config.value.api.numeGestiune == "Magazin" }
        // Two stock locations arrive and the first, "Magazin", is applied without a choice;
        // alegeGestiunea then switches to id 2.
        assertEquals(listOf("Magazin", "Depozit"), vm.gestiuni.value.map { it.nume })
        vm.alegeGestiunea(Gestiune(2, "Depozit"))
        settle { vm.config.value.api.idGestiune == 2 }

        vm.testApiConnection()
        assertTrue((vm.net() as NetUiState.Paired).store.contains("Magazin Test"))
        vm.syncCatalog()
        // Expects 3 products synced and 0 of the second count, after which the catalog holds the 3
        // products.
        assertEquals(NetUiState.Synced(3, 0), vm.net())
        settle { vm.ui.value.catalog.size == 3 }

        // A sale without a fiscal register is queued and sent to the back office.
        vm.addProduct(vm.ui.value.catalog.first { it.name == "Cafea" })
        vm.pay(Tender.CASH)
        // Waits until the server holds three invoices and no sale is pending; the newest invoice
        // must carry the product.
        settle { server.facturi.size == 3 && vm.ui.value.pendingSales == 0 }
        assertTrue(vm.ui.value.lines.isEmpty())
        assertTrue(server.facturi.last().toString().contains("Cafea"))
    }

    @Test fun sedonaOperatorsLoadAndLogIn() {
        // Closed in finally because @After only closes the class-level servers.
        val sedona = ApiServer("sedona")
        try {
            // gestiune = true is passed to the base helper for this view model.
            val vm = viewModel(PosConfig(operatoriDinSedona = true), gestiune = true)
            vm.applyPairingCode(sedona.codImperechere)
            settle { vm.config.value.api.token == sedona.token }
            vm.updateApi { it.copy(registerName = "Casa 1") }
            settle { vm.config.value.folosesteOperatoriSedona && vm.config.value.api.paired }
            vm.incarcaOperatoriSedona()
            settle { vm.operatoriSedona.value.size == 2 }
            val bogdan = vm.operatoriSedona.value[1]
            // Logging in with the wrong PIN for the second operator is expected to end in Failed.
            vm.loginOperatorSedona(bogdan, "0000")
            settle { vm.loginSedona.value is LoginSedonaState.Failed }
            vm.loginOperatorSedona(bogdan, "2222")
            settle { vm.ui.value.operator == "Bogdan" }
            assertEquals(LoginSedonaState.Idle, vm.loginSedona.value)
            // The correct PIN sets the operator, returns the login state to Idle and keeps Sedona
            // session id 2.
            assertEquals(2, vm.ui.value.sesiuneSedona!!.id)
        } finally { sedona.close() }
    }

    /** The next job the kitchen printer receives; the view model prints from its own coroutines. */
    private fun bilet(): String {
        var b: ByteArray? = null
        // Polls until the printer server hands over a job.
        settle { b = bucatarie.urmatoarea(0); b != null }
        // ISO-8859-1 maps each byte to one character, so the ASCII markers can be searched
        // whatever bytes surround them.
        return String(b!!, Charsets.ISO_8859_1)
    }

    @Test fun tablesKitchenTicketsBillNoteAndFailedPrintJobs() {
        // The department and the bill both route to printer "k", so every job lands on the same
        // server and bilet() reads them in order.
        val imp = Imprimanta("k", "Bucătărie", adresa = "127.0.0.1", port = bucatarie.port, caImagine = false)
        val tiparire = ConfigTiparire(imprimante = listOf(imp), departamente = listOf(Departament("bucatarie", "Bucătărie", "k")),
            imprimantaNota = "k")
        val vm = viewModel(PosConfig(tablesEnabled = true))
        vm.salveazaTiparire(tiparire)
        settle { vm.tiparire.value == tiparire }
        val masa = ObiectSala("m3", FelObiect.MASA, 0, 0, 80, 80, numar = 3, scaune = 4)
        val ciorba = Product("201", "Ciorba", "", Money(2400))

        vm.selecteazaMasa(masa)
        // Selecting table number 3 selects the order id "masa-3".
        assertEquals("masa-3", vm.ui.value.selectedOrderId)
        vm.deschideMasa(masa)
        vm.addProduct(ciorba)
        vm.trimiteComanda()
        assertTrue(bilet().contains("1 x Ciorba"))
        // Only what is new goes to the kitchen the second time.
        vm.addProduct(ciorba)
        vm.trimiteComanda()
        val doua = bilet()
        // The ticket text is the assertion message, so a failure prints what was actually sent.
        assertTrue(doua, doua.contains("1 x Ciorba") && !doua.contains("2 x"))

        // Asking for the bill closes the open table and moves its order to TO_PAY.
        vm.cereNota()
        assertTrue(bilet().contains("NOTA DE PLATA"))
        assertNull(vm.ui.value.masaDeschisa)
        assertEquals(OrderState.TO_PAY, vm.ui.value.orders.first { it.id == "masa-3" }.state)

        // A job for a printer that does not answer is kept for a retry, then dropped.
        vm.salveazaTiparire(tiparire.copy(imprimante = listOf(imp.copy(port = 1))))
        settle { vm.tiparire.value.imprimante[0].port == 1 }
        vm.deschideMasa(masa)
        vm.tiparesteNotaComenzii()
        settle { vm.ui.value.tiparireEsuate.size == 1 }
        vm.retiparesteEsuata(vm.ui.value.tiparireEsuate[0].id)
        // The retry fails again, so exactly one failed job remains.
        settle { vm.ui.value.tiparireEsuate.size == 1 }
        // Dropping the job is expected to clear the list at once, with no wait.
        vm.renuntaLaTiparire(vm.ui.value.tiparireEsuate[0].id)
        assertTrue(vm.ui.value.tiparireEsuate.isEmpty())
        vm.inchideMasa()
        assertNull(vm.ui.value.masaDeschisa)
    }
}
