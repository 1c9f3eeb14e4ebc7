package app.obnovio.services

import app.obnovio.AppSettings
import app.obnovio.model.ScriptLine
import app.obnovio.model.Vehicle
import app.obnovio.model.WalkaroundScript
import org.json.JSONArray
import org.json.JSONObject

/**
 * Per-car edits a seller has made to a script (edit/remove/add a line), remembered
 * so they don't have to redo them next time there's a fresh build for the same unit. This
 * lives on the device (AppSettings, keyed by VIN/stock). Edits are stored by normalised
 * line *text* (stable across ids) and re-applied onto a freshly built script.
 */
object CarMemory {
    private fun key(car: Vehicle): String {
        // Prefers the VIN and falls back to the stock number. It is uppercased so case differences
        // map to one entry.
        val k = car.vin.ifEmpty { car.stockNumber }
        return k.uppercase()
    }

    /**
     * Keeps only lowercased letters and digits, so "Heated Seats!" becomes "heatedseats" and case
     * or punctuation edits still match.
     */
    private fun norm(t: String): String = t.lowercase().filter { it.isLetterOrDigit() }

    /**
     * Stored JSON that cannot be parsed is treated as empty, so the next save replaces it.
     */
    private fun all(settings: AppSettings): JSONObject =
        runCatching { JSONObject(settings.carMemory) }.getOrElse { JSONObject() }

    /** A car's saved edits, or null. */
    fun load(settings: AppSettings, car: Vehicle): Edits? {
        val k = key(car)
        if (k.isEmpty()) return null
        val o = all(settings).optJSONObject(k) ?: return null
        val repl = mutableMapOf<String, String>()
        o.optJSONObject("replaced")?.let { r ->
            r.keys().forEach { repl[it] = r.optString(it) }
        }
        val e = Edits(
            replaced = repl,
            hidden = loadArr(o, "hidden").toSet(),
            added = loadArr(o, "added"),
        )
        return if (e.isEmpty) null else e
    }

    private fun loadArr(o: JSONObject, n: String): List<String> =
        o.optJSONArray(n)?.let { a -> (0 until a.length()).map { a.optString(it) } } ?: emptyList()

    /** Diff the user's [now] script against a fresh [built] one and persist what they changed. */
    fun save(settings: AppSettings, car: Vehicle, built: WalkaroundScript, now: WalkaroundScript) {
        val k = key(car)
        if (k.isEmpty()) return
        val builtById = built.lines
            .filter { it.kind == ScriptLine.Kind.FEATURE || it.kind == ScriptLine.Kind.FUN_FACT }
            .associateBy { it.id }
        val replaced = JSONObject()
        val hidden = JSONArray()
        val added = JSONArray()
        for (l in now.lines) {
            if (l.kind == ScriptLine.Kind.INTRO || l.kind == ScriptLine.Kind.CLOSING) continue
            val orig = builtById[l.id]
            // Ids not among the built feature or fun-fact lines count as seller additions, and
            // blank ones are dropped.
            if (orig == null) {
                // An unticked addition is kept hidden too.
                if (l.text.isNotBlank()) { added.put(l.text); if (!l.isIncluded) hidden.put(norm(l.text)) }
            } else {
                if (orig.text != l.text) replaced.put(norm(orig.text), l.text)
                if (!l.isIncluded) hidden.put(norm(orig.text))
            }
        }
        for ((id, orig) in builtById) {
            // Built lines deleted outright are remembered as hidden, the same as unticked ones.
            if (now.lines.none { it.id == id }) hidden.put(norm(orig.text))
        }
        val all = all(settings)
        // An unchanged script clears the car's entry, so load returns null for it.
        if (replaced.length() == 0 && hidden.length() == 0 && added.length() == 0) {
            all.remove(k)
        } else {
            all.put(k, JSONObject().put("replaced", replaced).put("hidden", hidden).put("added", added))
        }
        settings.carMemory = all.toString()
    }

    /** Re-apply saved [e]dits onto a freshly generated [script]. */
    fun apply(e: Edits, script: WalkaroundScript): WalkaroundScript {
        val lines = script.lines.map { l ->
            val n = norm(l.text)
            var x = l
            e.replaced[n]?.let { x = x.copy(text = it) }
            if (n in e.hidden) x = x.copy(isIncluded = false)
            x
        }.toMutableList()
        // Added lines go before the first fun fact or closing line, or at the end if there is
        // neither.
        val insertAt = lines.indexOfFirst {
            it.kind == ScriptLine.Kind.FUN_FACT || it.kind == ScriptLine.Kind.CLOSING
        }.let { if (it < 0) lines.size else it }
        // An added line whose exact text is already in the script is not inserted again.
        lines.addAll(insertAt, e.added.filter { a -> lines.none { it.text == a } }
            .map { ScriptLine(kind = ScriptLine.Kind.FEATURE, text = it, isIncluded = norm(it) !in e.hidden) })
        return WalkaroundScript(lines)
    }

    /** A car's remembered edits. */
    data class Edits(
        val replaced: Map<String, String>,
        val hidden: Set<String>,
        val added: List<String>,
    ) { val isEmpty get() = replaced.isEmpty() && hidden.isEmpty() && added.isEmpty() }

    /** Forget a car's saved edits. */
    fun reset(settings: AppSettings, car: Vehicle) {
        val all = all(settings); all.remove(key(car)); settings.carMemory = all.toString()
    }
}
