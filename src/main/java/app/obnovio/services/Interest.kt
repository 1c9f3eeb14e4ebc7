/*
 * Each interest pairs a lowercase keyword list with a spoken hook phrase. `matches` flags a
 * listing line when any keyword of any chosen interest appears in it. `introLine` joins the chosen
 * hooks into a single sentence.
 */
package app.obnovio.services

/** Listener interests, each with the keywords that mark a listing line as
 *  relevant to it. */
enum class Interest(val raw: String, val title: String, val hook: String, val keywords: List<String>) {
    FAMILY("family", "Room & family", "room for the whole family",
        listOf("third row", "three rows", "seats ", "room for", "legroom", "headroom", "cargo", "rear seat", "liftgate", "tailgate", "sliding")),
    /**
     * Stems like "brak" and "park" are partial words, so they also catch forms such as "braking"
     * or "parking".
     */
    SAFETY("safety", "Safety", "safety",
        listOf("safety", "brak", "blind", "lane", "collision", "cross-traffic", "cross traffic", "camera", "360", "park", "adaptive cruise", "airbag", "night vision", "high beam", "headlight")),
    TECH("tech", "Tech", "the tech",
        listOf("screen", "display", "touchscreen", "carplay", "android", "wireless", "head-up", "cockpit", "gauge", "navigation", "wi-fi", "sound", "speaker", "app", "digital")),
    PERFORMANCE("performance", "Performance", "how it drives",
        listOf("horsepower", "lb-ft", "0 to 60", "turbo", "engine", "-liter", "v8", "v6", "flat-six", "inline-six", "sport", "exhaust", "suspension", "rear-axle", "ceramic", "awd", "all-wheel", "launch", "top speed")),
    LUXURY("luxury", "Comfort", "comfort",
        listOf("heated", "ventilated", "massag", "leather", "nappa", "mb-tex", "ambient", "panoramic", "roof", "quiet", "soft-close", "memory", "climate", "premium", "burmester", "bang & olufsen", "harman")),
    EFFICIENCY("efficiency", "MPG & range", "fuel economy",
        listOf("mpg", "miles per gallon", "hybrid", "electric", "range", "charge", "battery", "plug-in")),
    UTILITY("utility", "Towing & cargo", "towing and cargo space",
        listOf("tow", "trailer", "hitch", "cargo", "payload", "bed", "roof rail", "4wd", "four-wheel", "all-wheel"));

    companion object {
        /**
         * Needs an exact, case-sensitive match on `raw`; any other string gives null.
         */
        fun from(raw: String): Interest? = entries.find { it.raw == raw }

        /** Does this listing line read like something this user asked about?
         *  Plain substring check against the lowercased, space-padded line. */
        fun matches(line: String, interests: Set<Interest>): Boolean {
            // Keywords must stay lowercase to match. The padding lets a keyword with an edge
            // space, like "seats ", match at the end of a line.
            val l = " ${line.lowercase()} "
            // An empty interest set always gives false.
            return interests.any { i -> i.keywords.any { l.contains(it) } }
        }

        /** Builds the spoken opener. Returns null when there's nothing to lead with. */
        fun introLine(interests: Set<Interest>): String? {
            // Filtering `entries` keeps the hooks in enum declaration order, whatever the set's
            // iteration order.
            val hooks = entries.filter { it in interests }.map { it.hook }
            if (hooks.isEmpty()) return null
            // {FAMILY, SAFETY, TECH} gives "room for the whole family, safety and the tech".
            val phrase = if (hooks.size == 1) hooks[0]
                         else hooks.dropLast(1).joinToString(", ") + " and " + hooks.last()
            // A single hook uses "matters"/"it"; {SAFETY, TECH} uses "matter"/"them".
            return "I know $phrase ${if (hooks.size == 1) "matters" else "matter"} to you, so I'll make sure you see ${if (hooks.size == 1) "it" else "them"}."
        }
    }
}
