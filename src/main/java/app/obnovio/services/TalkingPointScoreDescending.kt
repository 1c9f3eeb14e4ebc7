/*
 * Sorts talking points by their score against highlightKeys, highest first, because b is scored
 * before a.
 */
package app.obnovio.services

/** Highest-scoring talking points first. */
private class TalkingPointScoreDescending : Comparator<String> {
    override fun compare(a: String, b: String): Int =
        compareValues(
            ScriptBuilder.score(b, ScriptBuilder.highlightKeys),
            ScriptBuilder.score(a, ScriptBuilder.highlightKeys),
        )
}
