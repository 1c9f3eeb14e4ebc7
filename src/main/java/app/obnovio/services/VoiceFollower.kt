/*
 * Tracks how far a speaker has read through a script by matching recognized speech to the script's
 * words. load flattens the lines into one normalized word list, with tables mapping each word to
 * its line and each line to its first word and word count. It also resets all state. onWords takes
 * the new tail of each recognizer hypothesis, normalizes it, merges digit runs, and hands it to
 * hear. hear searches a window ahead of the cursor and advances the cursor and the fractional
 * position. The public fields are volatile, but the matching state is not.
 */
package app.obnovio.services

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * Maps speech-recognition output to a fractional line position in the
 * loaded script.
 *
 * Verbatim matching with a small prefix/edit-distance fallback. Only
 * ever moves FORWARD: no match or a backward-looking match holds the
 * position.
 */
class VoiceFollower {

    @Volatile
    var position: Double = 0.0
        private set

    @Volatile
    var reachedEnd: Boolean = false
        private set

    /** True once any new speech has been heard since the last load. */
    @Volatile
    var heardWords: Boolean = false
        private set

    // Timestamps in `System.nanoTime()` ns: when speech was last heard
    // and when the cursor last advanced on a match.
    @Volatile
    var lastHeardAt: Long = 0L
        private set

    @Volatile
    var lastMatchAt: Long = 0L
        private set

    // --- matching state -----------------------------------------------
    private var cursor = 0             // next wanted word index
    private var currentLine = 0
    private var pendingJump: Int? = null
    private var pendingWord: String? = null

    /**
     * Flat normalized script words; wordLine[j] is the line of word j, while lineFirstWord and
     * lineWordCount are indexed by line.
     */
    private var words = mutableListOf<String>()
    private var wordLine = mutableListOf<Int>()
    private var lineFirstWord = mutableListOf<Int>()
    private var lineWordCount = mutableListOf<Int>()
    private var processed = 0
    private var lastSignature = ""

    fun load(lines: List<String>) {
        words = mutableListOf()
        wordLine = mutableListOf()
        lineFirstWord = mutableListOf()
        lineWordCount = mutableListOf()
        lines.forEachIndexed { i, raw ->
            val ws = normalize(raw)
            lineFirstWord.add(words.size)
            // An empty line is counted as one word so the fraction in hear never divides by zero;
            // it adds no words, so it can never be matched itself.
            lineWordCount.add(maxOf(1, ws.size))
            for (w in ws) {
                words.add(w)
                wordLine.add(i)
            }
        }
        position = 0.0
        reachedEnd = false
        heardWords = false
        lastHeardAt = 0L
        lastMatchAt = 0L
        cursor = 0
        currentLine = 0
        pendingJump = null
        pendingWord = null
        lastSignature = ""
        processed = 0
    }

    /** Feed a recognition hypothesis — the partial/final word list
     *  speech recognition returns, whose accumulating prefixes line
     *  up by index. */
    fun onWords(all: List<String>, isFinal: Boolean) {
        // Restarts one word before the previous hypothesis ended, because that word may still be
        // revised; with processed 3 and a hypothesis of 5 words, words 2..4 are read. A final
        // result resets processed, so the next hypothesis is read from index 0.
        val from = max(0, min(processed, all.size) - 1)
        processed = if (isFinal) 0 else all.size
        val fresh = all.subList(from, all.size).flatMap { normalize(it) }
        hear(joinNumbers(fresh))
    }

    private fun hear(spoken: List<String>) {
        if (spoken.isEmpty() || words.isEmpty() || cursor >= words.size) return
        val signature = spoken.joinToString(" ")
        // A repeat of the exact same token tail is ignored and does not refresh heardWords or
        // lastHeardAt.
        if (signature == lastSignature) return
        lastSignature = signature
        heardWords = true
        lastHeardAt = System.nanoTime()

        val content = spoken.filter { isContent(it) }.takeLast(5)
        if (content.isEmpty()) return

        // Matches are only searched within 40 words past the cursor; two-digit numbers get only 8,
        // since single digits never count as content.
        val end = min(words.size, cursor + 40)
        val hits = mutableListOf<Pair<Int, String>>()
        for (w in content) {
            val reach = if (w.all { it.isDigit() } && w.length < 3) min(end, cursor + 8) else end
            // Takes the first qualifying occurrence at or after the cursor.
            val j = (cursor until reach).firstOrNull { j -> isContent(words[j]) && same(w, words[j]) }
            if (j != null) hits.add(j to w)
        }

        val target: Int
        // Of the hits within 12 words of the cursor, the furthest one wins and any pending far
        // jump is dropped.
        val near = hits.filter { (j, _) -> j - cursor <= 12 }.maxByOrNull { it.first }
        if (near != null) {
            target = near.first
            pendingJump = null
            pendingWord = null
        } else {
            // A far jump is only taken once a different word confirms it nearby.
            val far = hits.maxByOrNull { it.first } ?: return
            if (far.second.length < 4) return
            val p = pendingJump
            // A far hit is first stored as pending. It is taken only when a later call hits within
            // 6 words of it through a different word. For example, pending 30 "garden" followed by
            // "flowers" at 33 jumps to 33.
            if (p == null || abs(p - far.first) > 6 || pendingWord == far.second) {
                pendingJump = far.first
                pendingWord = far.second
                return
            }
            target = far.first
            pendingJump = null
            pendingWord = null
        }

        val clamped = min(target, words.size - 1)
        cursor = clamped + 1
        lastMatchAt = System.nanoTime()

        val line = wordLine[clamped]
        if (line > currentLine) currentLine = line
        // Fraction of the line read so far: if the line starts at word 10 with 4 words, matching
        // word 11 gives 2/4, so the position becomes line + 0.5.
        val frac = (clamped - lineFirstWord[line] + 1).toDouble() / lineWordCount[line].toDouble()
        val newPos = line + frac.coerceIn(0.0, 1.0)
        // Position only ever increases, even when the cursor lands earlier in a line than a
        // previous match.
        if (newPos > position) position = newPos

        // With 100 words, the end counts as reached once the cursor is at 97 or beyond.
        if (cursor >= words.size - 3) reachedEnd = true
    }

    /** Join consecutive digit tokens that together form a number
     *  in the script ("4", "5" → "45", for "45 seconds"). */
    private fun joinNumbers(ws: List<String>): List<String> {
        // Digits are joined only into numbers that occur in the script. Up to 4 consecutive digit
        // tokens are tried, and the longest concatenation found in the script wins. Otherwise the
        // token stays alone and one token is consumed.
        val numbers = words.filter { it.isNotEmpty() && it.all { c -> c.isDigit() } }.toSet()
        val out = mutableListOf<String>()
        var i = 0
        while (i < ws.size) {
            var joined: String? = null
            var used = 1
            if (ws[i].isNotEmpty() && ws[i].all { it.isDigit() }) {
                var acc = ws[i]
                var k = i + 1
                while (k < ws.size && ws[k].isNotEmpty() && ws[k].all { it.isDigit() } && (k - i) < 4) {
                    acc += ws[k]
                    k++
                    if (acc in numbers) {
                        joined = acc
                        used = k - i
                    }
                }
            }
            out.add(joined ?: ws[i])
            i += used
        }
        return out
    }

    companion object {
        private val stopwords = setOf(
            "the", "a", "an", "and", "it", "its", "is", "of", "to", "in", "on",
            "so", "you", "your", "this", "that", "with", "for", "it's", "has",
            "have", "i", "at",
        )

        /** Spelled-out number words → digits, so spoken numbers can
         *  match the digits the script carries. */
        private val numberWords = mapOf(
            "zero" to "0", "one" to "1", "two" to "2", "three" to "3",
            "four" to "4", "five" to "5", "six" to "6", "seven" to "7",
            "eight" to "8", "nine" to "9", "ten" to "10",
            "twelve" to "12", "sixty" to "60",
        )

        fun normalize(s: String): List<String> {
            // Curly apostrophes become straight ones so contractions like "it’s" match the
            // stopword list.
            val normalized = s.lowercase().replace('’', '\'')
            val tokens = normalized.split(Regex("[^\\p{L}\\p{N}']+")).filter { it.isNotEmpty() }
            return tokens.map { numberWords[it] ?: it }
        }

        /**
         * && binds tighter than ||, so a word counts as content either with 3+ characters and not
         * a stopword, or as a number of 2+ digits.
         */
        private fun isContent(w: String): Boolean =
            w.length >= 3 && w !in stopwords || (w.length >= 2 && w.all { it.isDigit() })

        /**
         * Words match when equal, when one is a prefix of the other and both have 4+ characters
         * ("garden"/"gardens"), or when both have 5+ characters and are one edit apart.
         */
        private fun same(a: String, b: String): Boolean {
            if (a == b) return true
            if (a.length >= 4 && b.length >= 4 && (a.startsWith(b) || b.startsWith(a))) return true
            if (a.length >= 5 && b.length >= 5 && abs(a.length - b.length) <= 1) {
                return distance(a, b) <= 1
            }
            return false
        }

        /**
         * Levenshtein distance computed row by row, keeping only the previous row.
         */
        fun distance(a: String, b: String): Int {
            var prev = IntArray(b.length + 1) { it }
            for (i in 1..a.length) {
                val cur = IntArray(b.length + 1)
                cur[0] = i
                for (j in 1..b.length) {
                    cur[j] = if (a[i - 1] == b[j - 1]) prev[j - 1]
                    else 1 + min(prev[j - 1], min(prev[j], cur[j - 1]))
                }
                prev = cur
            }
            return prev[b.length]
        }
    }
}
