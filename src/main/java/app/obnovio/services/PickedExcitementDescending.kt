/*
 * Sorts picked lines by the excitement score of their text, highest first, because b's score is
 * passed to compareValues before a's.
 */
package app.obnovio.services

/** Most exciting first (sortedByDescending { excitement(it.line.text) }). */
private class PickedExcitementDescending : Comparator<ScriptBuilder.Picked> {
    override fun compare(a: ScriptBuilder.Picked, b: ScriptBuilder.Picked): Int =
        compareValues(ScriptBuilder.excitement(b.line.text), ScriptBuilder.excitement(a.line.text))
}
