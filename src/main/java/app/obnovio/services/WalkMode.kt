package app.obnovio.services

/**
 * The two guided-walkaround lengths. QUICK is the short tour of the must-see
 * modules (~30s). FULL is the thorough tour with more descriptions per module (~2 min).
 */
enum class WalkMode(val raw: String) {
    QUICK("quick"), FULL("full");

    /**
     * With only two entries, anything not QUICK gets FULL's texts, and so would any new entry.
     */
    val title: String get() = if (this == QUICK) "Quick Tour" else "Full Tour"

    val subtitle: String
        get() = if (this == QUICK) "~30 sec · the must-sees" else "~2 min · every detail"

    /** Ordered mod ids with their description count for this mode. */
    val plan: List<Pair<String, Int>>
        get() = when (this) {
            // QUICK totals 8 descriptions in its own order; FULL visits more modules in a
            // different order and totals 36 (4+8+3+2+3+2+5+8+1).
            QUICK -> listOf("car" to 1, "drive" to 1, "interior" to 2, "equipment" to 2, "genie" to 1, "funfacts" to 1)
            FULL -> listOf(
                "car" to 4, "interior" to 8, "drive" to 3, "size" to 2, "safety" to 3,
                "lights" to 2, "genie" to 5, "equipment" to 8, "funfacts" to 1
            )
        }

    companion object {
        /** Unknown values fall back to [QUICK]. */
        fun from(raw: String): WalkMode = entries.firstOrNull { it.raw == raw } ?: QUICK
    }
}
