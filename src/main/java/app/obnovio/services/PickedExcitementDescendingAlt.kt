/*
 * Sorts picked lines by the excitement of their text in descending order; swapping a and b in
 * compareValues reverses the natural order.
 */
package app.obnovio.services

/** Most exciting first (sortedByDescending { excitement(it.line.text) }). */
private class PickedExcitementDescendingAlt : Comparator<ScriptBuilder.Picked> {
    override fun compare(a: ScriptBuilder.Picked, b: ScriptBuilder.Picked): Int =
        compareValues(ScriptBuilder.excitement(b.line.text), ScriptBuilder.excitement(a.line.text))
}
