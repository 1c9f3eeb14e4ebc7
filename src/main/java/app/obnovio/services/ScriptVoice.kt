/*
 * Builds the spoken lines of a walkaround script in one of three voices. The templates intro,
 * walk, aroundBack and hopInside each return one sentence. Several of them draw that sentence from
 * a small pool through variant, keyed on the car's VIN or stock number so the same car keeps the
 * same wording. naturalize rewrites a finished list of lines, replacing "It has" starts with
 * rotating openers, varying repeated "It" and "The" starts, and adding up to three quips in FUNNY.
 * The companion maps a stored raw string to a voice, and from never returns FUNNY.
 */
package app.obnovio.services

import app.obnovio.model.Vehicle

/** Conversational-script voice styles. */
enum class ScriptVoice(val raw: String, val label: String) {
    LAID_BACK("laidback", "Laid-back"),
    FUNNY("funny", "Funny"),
    POLISHED("polished", "Polished");

    // ── Conversational templates ────────────────────────────────────────────────────────────

    fun intro(customer: String, salesperson: String, dealer: String, car: String): String {
        // The leading space lets the dealer phrase follow the salesperson name directly, as in
        // "It's <salesperson> at <dealer>."; an empty dealer adds nothing.
        val at = if (dealer.isEmpty()) "" else " at $dealer"
        return when (this) {
            LAID_BACK -> {
                val hi = if (customer.isEmpty()) "Hey there!" else "Hey $customer!"
                if (salesperson.isEmpty()) "$hi Here's the $car we were talking about."
                else "$hi It's $salesperson$at. Here's the $car we were talking about."
            }
            FUNNY -> {
                val hi = if (customer.isEmpty()) "Hey hey!" else "Hey $customer!"
                if (salesperson.isEmpty()) "$hi Got the $car right here, and it's even better in person."
                else "$hi $salesperson here$at, and I've got the $car right here. Trust me, it's even better in person."
            }
            POLISHED -> {
                val hi = if (customer.isEmpty()) "Hi there," else "Hi $customer,"
                if (salesperson.isEmpty()) "$hi I wanted to personally show you the $car."
                else "$hi this is $salesperson$at. I wanted to personally show you the $car."
            }
        }
    }

    /** Variety generator — picks one line per car from a small pool. Stable per car: the pick is
     *  derived from its VIN (or stock number when there is no VIN) plus [salt]. */
    fun variant(car: Vehicle, salt: Int, options: List<String>): String {
        // If both VIN and stock number are empty, h stays 0 and the pick depends only on salt
        // modulo the pool size.
        val key = car.vin.ifEmpty { car.stockNumber }
        var h = 0
        // Sums the character codes, so character order does not matter: key "AB" gives 131, and
        // with salt 1 and three options it picks index (131+1)%3 = 0. An empty options list makes
        // the % throw ArithmeticException.
        for (ch in key) h += ch.code
        return options[(h + salt) % options.size]
    }

    fun walk(car: Vehicle): String {
        // 1000 miles or more counts as used; a missing "Miles" spec or text that toIntOrNull can't
        // parse counts as 0, which means new.
        val used = (car.specs["Miles"]?.toIntOrNull() ?: 0) >= 1000
        return when (this) {
            LAID_BACK -> if (used) "Let's take a quick walk around it, and I'll show you why this one's a great find."
                else variant(car, 0, listOf("Alright, let's take a quick walk around it.", "Come take a look at it with me.", "Let me walk you around it real quick."))
            FUNNY -> if (used) "Let's take a stroll around it. Spoiler: this one's a great find."
                else "Let's take a little stroll around it. Try to keep up."
            POLISHED -> if (used) "Let me walk you around it and show you why this one stands out."
                else variant(car, 0, listOf("Let me walk you around it.", "Let's take a look around it together.", "Allow me to show you around it."))
        }
    }

    /**
     * Each template passes its own salt (walk 0, aroundBack 1, hopInside 2), so for one car the
     * three pool indices are offset from each other instead of matching.
     */
    fun aroundBack(car: Vehicle): String = when (this) {
        LAID_BACK -> variant(car, 1, listOf("Now let's swing around back.", "Come around back with me.", "Let's head around to the back."))
        FUNNY -> "Now let's check out the back. Spoiler alert: it looks good leaving, too."
        POLISHED -> variant(car, 1, listOf("Let's move around to the rear.", "Now, around to the back.", "Let's step around to the rear."))
    }

    fun hopInside(color: String, car: Vehicle): String = when (this) {
        LAID_BACK -> if (color.isEmpty()) "Let's hop inside."
            else variant(car, 2, listOf("Let's hop inside. It's $color in here.", "Let's hop inside. This one's done in $color."))
        FUNNY -> if (color.isEmpty()) "Let's hop inside. This is where the magic happens."
            else "Let's hop inside. It's $color in here, and it's a vibe."
        POLISHED -> if (color.isEmpty()) "Let's hop inside and take a look."
            else variant(car, 2, listOf("Let's hop inside. The interior is finished in $color.", "Let's hop inside. The cabin is trimmed in $color."))
    }

    // ── Line naturalization ─────────────────────────────────────────────────────────────────

    /** Rewrites a structured script's lines into spoken-sounding conversation. */
    fun naturalize(lines: List<String>): List<String> {
        // n is a running opener index shared by all lines, so consecutive "It has" lines rotate
        // openers; prevIt and prevThe record how the previous output line began.
        var n = 0
        var jokes = 0
        var prevIt = false
        var prevThe = false
        val out = ArrayList<String>(lines.size)
        for ((i, inLine) in lines.withIndex()) {
            var line = inLine
            // The lookahead ignores a following "It has " line, because that line will be
            // rewritten and will no longer start with It.
            val nextIt = i + 1 < lines.size && startsWithIt(lines[i + 1]) && !lines[i + 1].startsWith("It has ")
            if (line.startsWith("It has ") && line.endsWith(".")) {
                val rest = line.removePrefix("It has ")
                val opens = when (this) {
                    LAID_BACK -> listOf("It's got ", "You've got ", "There's also ", "And you get ", "Plus ", "You also get ")
                    FUNNY -> listOf("It's got ", "Oh, and there's ", "You've also got ", "And yes, there's ")
                    POLISHED -> listOf("It features ", "You'll also find ", "There's ", "You also get ", "It comes with ", "You'll have ")
                }
                // Skip "here's a…" openers for articleless content.
                val single = listOf("a ", "an ", "the ", "one ").any { rest.lowercase().startsWith(it) }
                var tries = 0
                // "here's" also matches inside "There's" and "there's". Example: in POLISHED with
                // rest "heated seats." and n=2, "There's " is skipped and n becomes 3, giving "You
                // also get ". tries stops the loop after one full cycle.
                while (!single && opens[n % opens.size].contains("here's") && tries < opens.size) {
                    n++; tries++
                }
                // Avoids an It-opener next to an It-line; in LAID_BACK with n=0, "It's got " is
                // skipped for "You've got ".
                if ((prevIt || nextIt) && startsWithIt(opens[n % opens.size])) n++
                line = opens[n % opens.size] + rest
                // Moving n on after every rewrite makes the next "It has" line use the following
                // opener.
                n++
            } else if (prevIt && startsWithIt(line)) {
                // A plain It-line that follows another It-line gets a new subject from withoutIt.
                line = withoutIt(line)
            }

            // The first QUIPS entry whose key appears in the line wins, so list order sets
            // priority, and a script gets at most three quips.
            if (this == FUNNY && jokes < 3) {
                val l = line.lowercase()
                val j = QUIPS.firstOrNull { (keys, _) -> keys.any { l.contains(it) } }?.second
                if (j != null) { line += " $j"; jokes++ }
            }

            // prevThe is computed from the rewritten line, so in a run of "The" lines they
            // alternate: the second becomes "And the " and the third stays "The ".
            if (prevThe && line.startsWith("The ")) line = "And the " + line.removePrefix("The ")
            prevThe = line.startsWith("The ")
            // Reads the final line, after any opener swap or quip, so the next iteration checks
            // against what was actually output.
            prevIt = startsWithIt(line)
            out += line
        }
        return out
    }

    /**
     * Returns the first subject rewrite that matches; failing that it tries the zero-to-sixty
     * phrasings, and otherwise it returns the line unchanged.
     */
    private fun withoutIt(line: String): String {
        listOf(
            "It rides on " to "These are ",
            "It can " to "You can ",
            "It gets about " to "You'll get about ",
            "It's the first " to "This is the first ",
            "It's fully electric" to "This one's fully electric",
            "It makes " to "You're looking at ",
        ).forEach { (from, to) -> if (line.startsWith(from)) return to + line.removePrefix(from) }
        // A line that contains " and " is left as it is, so only single-clause acceleration lines
        // become "Zero to sixty takes …".
        listOf("It does 0 to 60 in ", "It'll do zero to sixty in ", "It does zero to sixty in ").forEach { p ->
            if (line.startsWith(p) && !line.contains(" and ")) return "Zero to sixty takes " + line.removePrefix(p)
        }
        return line
    }

    companion object {
        const val STYLE_KEY = "voiceStyle"

        /**
         * Each entry pairs lowercase substrings, tested against the lowercased line, with the quip
         * that gets appended.
         */
        private val QUIPS: List<Pair<List<String>, String>> = listOf(
            listOf("heated seat", "seats are heated", "heated and") to "Your back will thank you on cold mornings.",
            listOf("ventilated") to "No more sweaty back in July.",
            listOf("massage") to "It's basically a spa day on wheels.",
            listOf("heated steering") to "Gloves are officially optional.",
            listOf("panoramic", "moonroof", "sunroof") to "Stargazing, anyone?",
            listOf("sound system", "speaker") to "Go ahead, turn it up.",
            listOf("hands-free") to "Groceries in both hands? No problem.",
            listOf("park", "360", "cameras all around") to "Parallel parking just got a lot less stressful.",
        )

        /**
         * Counts only a capital "It" followed by a space, "'s " or "'ll "; "Its" does not count.
         */
        private fun startsWithIt(t: String) = t.startsWith("It ") || t.startsWith("It's ") || t.startsWith("It'll ")

        /** The voices offered in settings. */
        val offered: List<ScriptVoice>
            get() = listOf(LAID_BACK, POLISHED)

        /** Unknown values fall back to Laid-back; Funny is mapped to Laid-back as well. */
        fun from(raw: String?): ScriptVoice {
            // A null or unknown raw value falls back to LAID_BACK, and FUNNY is folded into
            // LAID_BACK, so the result is always LAID_BACK or POLISHED, the same voices as
            // offered.
            val v = entries.firstOrNull { it.raw == raw } ?: LAID_BACK
            return if (v == FUNNY) LAID_BACK else v
        }

        /** The stored style. */
        val current: ScriptVoice
            get() = from(Cache.store.getString(STYLE_KEY))
    }
}
