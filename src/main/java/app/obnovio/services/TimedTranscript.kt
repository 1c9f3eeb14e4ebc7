package app.obnovio.services

import kotlin.math.max

/**
 * Estimates word timings for cumulative speech hypotheses that carry none.
 * New words get spaced evenly across the gap since the last update, measured
 * against originNanos. Audio is assumed to arrive ~0.35 s after it plays,
 * hence latencyLead.
 */
class TimedTranscript {
    data class Word(var text: String, var start: Double, var end: Double)

    @Volatile
    var originNanos: Long = 0L          // System.nanoTime() at caption time zero
    private val done = mutableListOf<Word>()
    private val current = mutableListOf<Word>()
    private var lastUpdate = 0.0

    fun reset(origin: Long) {
        done.clear()
        current.clear()
        originNanos = origin
        lastUpdate = 0.0
    }

    fun onWords(all: List<String>, final: Boolean) {
        // Timings need an origin from reset; updates before that are dropped.
        if (originNanos == 0L) return
        val latencyLead = 0.35
        val now = max(0.0, (System.nanoTime() - originNanos) / 1e9 - latencyLead)
        // Keep the shared prefix (updated text + timings), re-space only new words.
        val keep = minOf(current.size, all.size)
        for (i in 0 until keep) current[i].text = all[i]
        if (all.size < current.size) {                      // partial rolled back
            while (current.size > all.size) current.removeAt(current.size - 1)
        }
        val added = all.size - current.size
        if (added > 0) {
            // New words never start before the last word's end or the last update. Capping at now
            // keeps the step non-negative.
            val base = max(lastUpdate, current.lastOrNull()?.end ?: lastUpdate)
                .coerceAtMost(now)
            // Example: base 5.0, now 10.0, 2 new words. The window is max(0.5, 5.0) capped at 0.9,
            // so words start at 9.1 and 9.55, each lasting 0.45 s.
            val window = max(added * 0.25, now - base).coerceAtMost(added * 0.45)
            val start = max(base, now - window)
            val step = (now - start) / added
            for (k in 0 until added) {
                val s = start + k * step
                current.add(Word(all[current.size], s, s + max(0.15, step)))
            }
        }
        lastUpdate = now
        // A final hypothesis freezes its words, and the next update starts from an empty list.
        if (final) {
            done.addAll(current)
            current.clear()
        }
    }

    fun words(): List<Word> = (done + current).map { it.copy() }
}
