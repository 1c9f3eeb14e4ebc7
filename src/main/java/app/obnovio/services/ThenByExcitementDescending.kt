/*
 * Wraps another pair comparator. When that comparator reports a tie, the tie is broken by the
 * excitement of each pair's second element, highest first.
 */
package app.obnovio.services

/** [previous], then most exciting first as a tiebreak. */
private class ThenByExcitementDescending(
    private val previous: Comparator<Pair<String, String>>,
) : Comparator<Pair<String, String>> {
    override fun compare(a: Pair<String, String>, b: Pair<String, String>): Int {
        val primary = previous.compare(a, b)
        // Only an exact tie from previous reaches the excitement comparison.
        if (primary != 0) return primary
        return compareValues(ScriptBuilder.excitement(b.second), ScriptBuilder.excitement(a.second))
    }
}
