/*
 * Sorts plain strings by excitement score, highest first, and treats equal scores as ties.
 */
package app.obnovio.services

/** Most exciting first. */
private class RankedExcitementDescending : Comparator<String> {
    override fun compare(a: String, b: String): Int =
        compareValues(ScriptBuilder.excitement(b), ScriptBuilder.excitement(a))
}
