package ro.evvarel.pos.config

/** Tipul efectului pe care îl are o regulă asupra produselor care se potrivesc. */
enum class TipDiscount(val titlu: String, val explicatie: String) {
    PROCENT(
        "Procent", "Scade un procent din valoarea produselor care se potrivesc.",
    ),
    /**
     * SUMA is taken once from the matching value, while PRET_FIX replaces the unit price.
     */
    SUMA(
        "Sumă fixă", "Scade o sumă, o singură dată, din valoarea care se potrivește.",
    ),
    PRET_FIX(
        "Preț special",
        "Prețul unitar devine cel scris aici, cât timp regula e activă.",
    ),
    /**
     * With N 2 and valoare 50, one of every two pieces is halved.
     */
    AL_N_LEA(
        "Al N-lea redus", "La fiecare N bucăți, una se reduce. " +
            "„Al doilea la jumătate” = N 2, 50%.",
    ),
}
