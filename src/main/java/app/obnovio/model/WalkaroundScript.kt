package app.obnovio.model

/**
 * prompterText filters again on every read, keeping the original order.
 */
data class WalkaroundScript(val lines: List<ScriptLine>) {
    /** Every included line, in order. */
    val prompterText: List<ScriptLine> get() = lines.filter { it.isIncluded }
}
