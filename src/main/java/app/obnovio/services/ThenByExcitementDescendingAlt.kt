/*
 * Defers to previous, and only when it returns 0 ranks the pairs by the excitement of their second
 * element, with the higher score first.
 */
package app.obnovio.services

/** [previous], then most exciting first as a tiebreak. */
private class ThenByExcitementDescendingAlt(
    private val previous: Comparator<Pair<String, String>>,
) : Comparator<Pair<String, String>> {
    override fun compare(a: Pair<String, String>, b: Pair<String, String>): Int {
        val primary = previous.compare(a, b)
        // A nonzero primary result always decides the order.
        if (primary != 0) return primary
        return compareValues(ScriptBuilder.excitement(b.second), ScriptBuilder.excitement(a.second))
    }
}
