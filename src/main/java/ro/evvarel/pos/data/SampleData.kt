/*
 * Holds fixed demo data: a category list, a product catalog and a set of open orders. The orders
 * reuse Product instances from the catalog: each line looks its product up by id through p().
 * Kotlin runs an object's property initializers in declaration order, so products must stay
 * declared before orders. If an order names an id missing from products, p() throws and
 * initialization of SampleData fails.
 */
package ro.evvarel.pos.data

import ro.evvarel.pos.core.Money
import ro.evvarel.pos.core.Qty
import ro.evvarel.pos.fiscal.VatClass

/**
 * Date de DEMO: categorii, produse și comenzi.
 */
object SampleData {

    /**
     * The first entry, "all", is not the categoryId of any product in the shown catalog; every
     * product uses one of the other six ids.
     */
    val categories = listOf(
        Category("all", "Toate"),
        Category("coffee", "Cafea"),
        Category("drinks", "Băuturi"),
        Category("bakery", "Patiserie"),
        Category("sandwich", "Sandwich"),
        Category("snacks", "Snacks"),
        Category("nonfood", "Non-food"),
    )

    /**
     * Arguments are positional: id, name, categoryId, price, stock, barcode, vatClass, colorSeed.
     * A null stock means the product has no stock tracking, so lowStock is false for it. For
     * tracked items, lowStock is true when stock is at most 8: p06 with 7 is low, p05 with 42 is
     * not. colorSeed runs 0 to 11 and then starts again at 0 from p13.
     */
    val products = listOf(
        Product("p01", "Espresso",         "coffee", Money.of(8.50),  null, "5941000000011", VatClass.B, 0),
        Product("p02", "Cappuccino",       "coffee", Money.of(12.00), null, "5941000000028", VatClass.B, 1),
        Product("p03", "Latte 300 ml",     "coffee", Money.of(14.00), null, "5941000000035", VatClass.B, 2),
        Product("p04", "Ceai verde",       "drinks", Money.of(9.00),  null, "5941000000042", VatClass.B, 3),
        Product("p05", "Apă plată 0.5 L",  "drinks", Money.of(6.00),  42,   "5941000000059", VatClass.B, 4),
        Product("p06", "Cola 0.5 L",       "drinks", Money.of(9.50),  7,    "5941000000066", VatClass.A, 5),
        Product("p07", "Croissant unt",    "bakery", Money.of(9.00),  18,   "5941000000073", VatClass.B, 6),
        Product("p08", "Brioșă ciocolată", "bakery", Money.of(10.50), 5,    "5941000000080", VatClass.B, 7),
        Product("p09", "Baghetă rustică",  "bakery", Money.of(7.50),  23,   "5941000000097", VatClass.B, 8),
        Product("p10", "Sandwich pui",     "sandwich", Money.of(24.00), 9,  "5941000000103", VatClass.B, 9),
        Product("p11", "Salată Caesar",    "sandwich", Money.of(29.00), 4,  "5941000000110", VatClass.B, 10),
        Product("p12", "Wrap vegetarian",  "sandwich", Money.of(22.50), 11, "5941000000127", VatClass.B, 11),
        Product("p13", "Chipsuri sare",    "snacks", Money.of(7.00),  36,   "5941000000134", VatClass.B, 0),
        Product("p14", "Baton proteic",    "snacks", Money.of(11.00), 14,   "5941000000141", VatClass.B, 1),
        Product("p15", "Ciocolată 90 g",   "snacks", Money.of(12.50), 28,   "5941000000158", VatClass.B, 2),
        Product("p16", "Pungă biodegradabilă", "nonfood", Money.of(1.00), null, "5941000000165", VatClass.A, 3),
        Product("p17", "Baterii AA 4 buc", "nonfood", Money.of(24.90), 16,  "5941000000172", VatClass.A, 4),
        Product("p18", "Umbrelă pliabilă", "nonfood", Money.of(59.00), 3,   "5941000000189", VatClass.A, 5),
    )

    /** Caută produsul după id; aruncă NoSuchElementException dacă lipsește. */
    private fun p(id: String): Product = products.first { it.id == id }

    /**
     * CartLine ids run from 1L to 16L across all orders, so no two lines share an id. The FREE
     * orders t2 and t5 pass 0 and an empty string and no line list. Every non-FREE order here has
     * at least one line.
     */
    val orders = listOf(
        Order("t1", "Masa 1", 4, OrderChannel.DINE_IN, OrderState.OPEN, 12, "Ioana T.", listOf(
            CartLine(1L, p("p02"), Qty.ofBucati(2)),
            CartLine(2L, p("p10"), Qty.ofBucati(1)))),
        Order("t2", "Masa 2", 2, OrderChannel.DINE_IN, OrderState.FREE, 0, ""),
        Order("t4", "Masa 4", 6, OrderChannel.DINE_IN, OrderState.TO_PAY, 44, "Dan C.", listOf(
            CartLine(3L, p("p11"), Qty.ofBucati(3)),
            CartLine(4L, p("p06"), Qty.ofBucati(4)),
            CartLine(5L, p("p03"), Qty.ofBucati(2)))),
        Order("t5", "Masa 5", 2, OrderChannel.DINE_IN, OrderState.FREE, 0, ""),
        Order("t7", "Masa 7", 4, OrderChannel.DINE_IN, OrderState.OPEN, 31, "Ioana T.", listOf(
            CartLine(6L, p("p03"), Qty.ofBucati(2)),
            CartLine(7L, p("p12"), Qty.ofBucati(1), note = "fără ceapă"),
            CartLine(8L, p("p10"), Qty.ofBucati(2)),
            CartLine(9L, p("p05"), Qty.ofBucati(4)),
            CartLine(10L, p("p08"), Qty.ofBucati(2)))),
        Order("t8", "Masa 8", 4, OrderChannel.DINE_IN, OrderState.SENT_TO_KITCHEN, 8, "Ioana T.", listOf(
            CartLine(11L, p("p10"), Qty.ofBucati(2)),
            CartLine(12L, p("p13"), Qty.ofBucati(3)))),
        Order("o102", "Ridicare 102", 1, OrderChannel.TAKEAWAY, OrderState.SENT_TO_KITCHEN, 2, "Online", listOf(
            CartLine(13L, p("p11"), Qty.ofBucati(1)),
            CartLine(14L, p("p15"), Qty.ofBucati(2)))),
        Order("d88", "Livrare #88", 1, OrderChannel.DELIVERY, OrderState.LATE, 19, "Curier", listOf(
            CartLine(15L, p("p10"), Qty.ofBucati(4)),
            CartLine(16L, p("p06"), Qty.ofBucati(3)))),
    )
}
