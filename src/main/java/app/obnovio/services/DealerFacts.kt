package app.obnovio.services

/**
 * DealerFacts — turns the raw line items a dealership lists into natural speech.
 *
 *  1) Regular line items: recognised features, specs and sound-system details are
 *     cooked into natural sentences; everything else is kept to show verbatim.
 *  2) Options: parsed from the `textMap` strings in the page HTML's embedded state.
 */
object DealerFacts {

    /** items: raw line items to display; lines: natural English to speak. */
    class Prepared(val items: List<String>, val lines: List<String>)
    /** An included option: its name, longer detail and price. */
    class Option(val name: String, val detail: String, val price: Double)

    // Packages that are dropped entirely.
    private val BORING_PACKAGES = listOf(
        "shipping", "connected package", "storage package", "limited term"
    )

    // Lowercase tell → sound-system brand name. "diamond" in the line adds " Diamond".
    private val BRANDS = listOf(
        "bang & olufsen" to "Bang & Olufsen", "bang and olufsen" to "Bang & Olufsen",
        "burmester" to "Burmester", "harman kardon" to "Harman Kardon",
        "harman/kardon" to "Harman Kardon", "bowers & wilkins" to "Bowers & Wilkins",
        "bowers and wilkins" to "Bowers & Wilkins", "bose" to "BOSE",
        "mark levinson" to "Mark Levinson", "meridian" to "Meridian", "revel" to "Revel",
    )

    // Feature → spoken line. Keys are lowercase "must contain",
    // checked in order; first match wins, so put more specific entries first.
    private val PHRASES: List<Pair<List<String>, String>> = listOf(
        listOf("iconic glow") to "The kidney grille lights up at night. BMW calls it Iconic Glow.",
        listOf("remote engine start", "remote start") to "It has remote start, so it's warmed up or cooled down before you get in.",
        listOf("sky lounge") to "The Sky Lounge panoramic roof lights up at night.",
        listOf("heated and cooled cupholders") to "Even the cupholders are heated and cooled.",
        listOf("window shades", "sun blinds", "rear sunshade") to "The rear windows have built-in sunshades.",
        listOf("4-zone", "four-zone", "rear dual zone a/c") to "It has four-zone climate control, so everyone gets their own temperature.",
        listOf("roof rails") to "It has roof rails, ready for a bike or ski rack.",
        listOf("traffic jam assistant") to "Traffic Jam Assistant takes the stress out of stop-and-go traffic.",
        listOf("parking view", "surroundview") to "It has cameras all around for parking.",
        listOf("traffic sign information", "speed limit display") to "It reads the speed limit signs and shows them on the dash.",
    )

    fun isBoringPackage(lower: String): Boolean =
        BORING_PACKAGES.any { lower.contains(it) }

    /** Option descriptions escape their quotes/slashes in the page source. */
    fun unescape(s: String): String =
        s.replace("\\\"", "\"").replace("\\u0026", "&").replace("\\/", "/").replace("\\\\", "\\")

    /** Raw wheel line ("20\" M Style 513M with Contemporary Interior Design") →
     *  spoken form: "20-inch M Style".
     *  Staggered sets and lines not starting with a size return "" (say nothing). */
    fun spokenWheels(raw: String): String {
        var t = unescape(raw).trim()
        if (t.contains(" x ")) return "" // staggered front/rear sets
        // The " with " search runs on a lowercased copy so any capitalisation matches, but the cut
        // is taken from t so the original capitals survive.
        t = t.lowercase().let { val w = it.indexOf(" with "); if (w >= 0) t.substring(0, w) else t }
        t = t.replace(Regex("^(\\d{2})/(\\d{2})\""), "$1 and $2-inch")
        t = t.replace(Regex("^(\\d{2})\""), "$1-inch")
        // Removes a three- or four-digit style code. The size has only two digits and is already
        // followed by "-inch", so it is untouched.
        t = t.replace(Regex("\\s\\d{3,4}M?\\b"), "") // style code like 513M / 446M
        for (word in listOf("Milled Cut", "Bi-Color", "Bicolor", "Design", "Finish", "Wheels", "Wheel"))
            t = t.replace(Regex("(?i)\\s*\\b" + word + "\\b"), "")
        t = t.replace(Regex("\\s+"), " ").trim().replace(Regex("\\sM$"), "")
        // For example "20\" M Style 513M with …" gives "20-inch M Style".
        return if (t.isNotEmpty() && t[0].isDigit()) t else ""
    }

    /**
     * Takes the leading number of a parenthesised group that ends the line, with commas removed.
     * For example "… (1,234.5 miles)" gives 1234.5; a line without a closing group gives null.
     */
    private fun lastNumber(l: String): Double? =
        Regex("""\(([\d,.]+)[^()]*\)\s*$""").find(l)?.groupValues?.get(1)?.replace(",", "")?.toDoubleOrNull()

    /**
     * Values within 0.05 of a whole number print without a decimal. For example 11.96 gives "12"
     * and 12.3 gives "12.3".
     */
    private fun whole(n: Double): String =
        if (Math.abs(n - Math.round(n)) < 0.05) Math.round(n).toString() else String.format("%.1f", n)

    /** "a 14-inch" vs "an 18-inch" — reads naturally whatever the number. */
    private fun article(numberText: String): String =
        if (numberText.startsWith("8") || numberText.startsWith("11") || numberText.startsWith("18")) "an" else "a"

    /** Regular line items -> raw display items + naturally worded lines. */
    fun prepare(rawItems: List<String>): Prepared {
        val keep = ArrayList<String>(); val lines = ArrayList<String>()
        // Collapses the stray "Â" that sometimes precedes "®" into just "®".
        val all = rawItems.map { unescape(it).replace("\u00c2\u00ae", "\u00ae").trim() }
        val lowered = all.map { it.lowercase() }
        // What kind of vehicle — drives which powertrain specs are worth saying.
        val isEV = lowered.any { it.startsWith("hybrid electric powertrain type") && "bev" in it }
        // Both flags are computed before the loop because the powertrain type line may come after
        // the battery lines that depend on it.
        val isPHEV = lowered.any { it.startsWith("hybrid electric powertrain type") && "phev" in it }
        var brand = ""; var speakers = 0
        var mpgCity = 0; var mpgHwy = 0
        var kw = 0; var mins = 0
        var lockFront = false; var lockRear = false

        for (i in all.indices) {
            val t = all[i]
            val l = lowered[i]
            val n = lastNumber(l)
            // Long free-text lines are kept verbatim.
            if (t.length >= 90) { keep.add(t); continue }
            // The boring list applies only to lines that also say "package", so a plain "shipping"
            // line is still kept.
            if ("package" in l && isBoringPackage(l)) continue

            // Tire lines are dropped; the wheel line is spoken as a size.
            if (l.startsWith("tires:") || l.startsWith("tires -")) continue
            if (l.startsWith("wheels:")) {
                // drop(7) removes the "wheels:" prefix from the original-case text.
                val w = spokenWheels(t.drop(7))
                if (w.isNotEmpty()) addLine(lines, "Check out these $w wheels.")
                continue
            }

            // Sound system: remember the brand; the sentence is composed after the loop.
            val sound = BRANDS.firstOrNull { it.first in l }
            // The first brand found sticks, but a later line mentioning "diamond" replaces it.
            // Brand lines are never kept for display.
            if (sound != null) {
                if (brand.isEmpty() || "diamond" in l)
                    brand = sound.second + if ("diamond" in l) " Diamond" else ""
                continue
            }
            when {
                l.startsWith("speakers (") -> { speakers = n?.toInt() ?: 0; continue }
                (l.startsWith("primary lcd size") || l.startsWith("touchscreen size")
                        || l.startsWith("display size")) -> {
                    // Screens under 7 inches are consumed silently. For example 12.3 gives "It has
                    // a 12.3-inch center screen." and 8.0 gives "an 8-inch".
                    if (n != null && n >= 7.0) { val d = whole(n); addLine(lines, "It has ${article(d)} $d-inch center screen.") }
                    continue
                }
                ("heads up display" in l || l == "head up display") -> { keep.add("Head-up display"); continue }
                ("wireless phone charger" in l || "wireless device charging" in l ||
                        "wireless charging plus" in l || "wireless charger" in l) -> { keep.add("Wireless charging"); continue }
                ("massag" in l && "massage" !in l) -> { keep.add("Massage seats"); continue }
                ("carplay" in l) -> {
                    val w = if ("wireless" in l) "wireless " else ""
                    val aa = if ("android auto" in l) " and Android Auto" else ""
                    addLine(lines, "It has ${w}Apple CarPlay${aa}.")
                    continue
                }
                ("alcantara" in l && "headliner" in l) -> { addLine(lines, "The headliner is Alcantara."); continue }
            }

            // Feature phrase book.
            val phrase = PHRASES.firstOrNull { (needles, _) -> needles.any { it in l } }
            if (phrase != null) { addLine(lines, phrase.second); continue }

            // More named features, each cooked into its own sentence.
            when {
                l.startsWith("parking assistant") -> { addLine(lines, "Parking Assistant can steer it into a spot for you."); continue }
                ("running board" in l && "power" !in l) -> { addLine(lines, "It has running boards for an easy step up."); continue }
                (l.startsWith("lane departure (") && "active" in l) -> { addLine(lines, "Lane keep assist gently steers you back if you drift."); continue }
                (l.startsWith("rear collision") && "cross" in l) -> { addLine(lines, "Rear cross-traffic alert warns you about cars coming when you back out of a spot."); continue }
            }
            Regex("hands-free highway driving up to (\\d+) mph").find(l)?.let {
                addLine(lines, "It can drive hands-free in traffic, up to ${it.groupValues[1]} miles an hour on approved highways.")
            }
            // Every hands-free line is consumed here, even when it gives no speed to speak.
            if (l.startsWith("hands-free highway driving")) continue
            if (l == "spoiler") continue

            // Powertrain specs: some are spoken directly, others collected for the summary below.
            if (l.startsWith("hybrid traction battery all electric range") && n != null) {
                // An EV always gets its range spoken; a PHEV only when it is 15 miles or more. In
                // every other case the line is dropped.
                if (isEV) addLine(lines, "It gets about ${n.toInt()} miles of range on a charge.")
                else if (isPHEV && n >= 15) addLine(lines, "It can go about ${n.toInt()} miles on electricity alone.")
                continue
            }
            if (l.startsWith("hybrid traction battery gross capacity") && n != null) {
                if (isEV && n >= 40) addLine(lines, "It has a ${n.toInt()} kWh battery.")
                continue
            }
            if (l.startsWith("hybrid traction battery peak dc fast charge rate") && n != null) { kw = n.toInt(); continue }
            if (l.startsWith("hybrid traction battery peak dc fast charge time") && n != null) { mins = n.toInt(); continue }
            if (l.startsWith("towing capacity")) {
                // Take the first value in pounds; below 3,500 lbs isn't worth a sentence.
                val m = Regex("""([\d,]+)\s*lbs""").find(l)
                // A missing or unparsable value counts as 0 and says nothing. For example 7,500
                // lbs gives "It can tow up to 7,500 pounds."
                val lb = m?.groupValues?.get(1)?.replace(",", "")?.toIntOrNull() ?: 0
                if (lb >= 3500) addLine(lines, "It can tow up to ${"%,d".format(lb)} pounds.")
                continue
            }
            // Requiring the line to end in "mpg)" skips figures in other units, such as "mpge)".
            if (l.startsWith("fuel economy city") && l.endsWith("mpg)") && n != null) { mpgCity = n.toInt(); continue }
            if (l.startsWith("fuel economy highway") && l.endsWith("mpg)") && n != null) { mpgHwy = n.toInt(); continue }
            // Differentials: only the locking ones are worth saying.
            if ("locking differential" in l || "locking rear differential" in l || "rear locker" in l) {
                // A line mentioning "front" counts only as front, even if it also names the rear.
                if ("front" in l) lockFront = true else lockRear = true
                continue
            }
            // Transparent hood camera view: the raw line is cryptic, so say what it does.
            if (l.startsWith("display ground view") && "transparent hood" in l) {
                addLine(lines, "The transparent hood view shows you what's right under the front wheels.")
                continue
            }

            // Default: keep the line to show verbatim.
            keep.add(t)
        }

        // Sound system: the brand (with the speaker count when there are 8 or more),
        // or without a brand, just a large speaker count.
        if (brand.isNotEmpty())
            // For example "It has the 16-speaker Bang & Olufsen sound system."; below 8 speakers
            // the count is left out.
            addLine(lines, "It has the " + (if (speakers >= 8) "$speakers-speaker " else "") + brand + " sound system.")
        else if (speakers >= 10) addLine(lines, "It has ${article(speakers.toString())} $speakers-speaker sound system.")

        if (isEV && kw >= 50) {
            // A charge time outside 5 to 60 minutes is left out and only the rate is said.
            val timePart = if (mins in 5..60)
                "It can fast-charge at up to $kw kW, so a quick stop is about $mins minutes."
            else "It can fast-charge at up to $kw kW."
            addLine(lines, timePart)
        }
        if (!isEV && mpgHwy >= 30 && mpgCity > 0)
            addLine(lines, "It gets about $mpgCity city and $mpgHwy highway miles per gallon.")

        // Locking differentials: front and rear together, or rear alone.
        if (lockFront && lockRear) addLine(lines, "It has locking differentials front and rear for when the trail gets rough.")
        else if (lockRear) addLine(lines, "It has a locking rear differential for when it gets rough.")

        return Prepared(keep, lines)
    }

    private fun addLine(lines: MutableList<String>, s: String) {
        // Empty text is ignored and exact repeats are dropped, so the first occurrence keeps its
        // place.
        if (s.isNotEmpty() && s !in lines) lines.add(s)
    }

    /** Appends the extra lines not already present, then collapses near-duplicates. */
    fun finish(regular: List<String>, extra: List<String>): List<String> {
        val out = regular.toMutableList()
        // This only removes exact repeats; near-duplicates are left to preferRicher.
        for (f in extra) if (f !in out) out.add(f)
        return preferRicher(out)
    }

    /** Collapse near-duplicates that differ only in richness. A group resolves
     *  only when it has two or more members, so a single line always survives. */
    fun preferRicher(lines: List<String>): List<String> {
        var out = lines.toMutableList()
        fun keepBest(match: (String) -> Boolean, score: (String) -> Int) {
            val hits = out.filter(match)
            if (hits.size < 2) return
            // maxBy returns the first of equal top scores, so on a tie the earlier line wins.
            val best = hits.maxBy(score)
            // The best line goes back where the group's first member stood. For example [A, C1, B,
            // C2] becomes [A, best of C1 and C2, B], so surviving lines keep their order.
            val at = out.indexOfFirst(match)
            out = out.filterNot(match).toMutableList()
            out.add(minOf(at, out.size), best)
        }
        // CarPlay: "It has wireless Apple CarPlay." vs "It has Apple CarPlay and
        // Android Auto." — Android Auto weighs most, then wireless.
        keepBest({ it.startsWith("It has") && "Apple CarPlay" in it && it.length < 60 },
                 { (if ("Android Auto" in it) 2 else 0) + (if ("wireless" in it) 1 else 0) })
        // Sound system: a brand beats a speaker count, which beats neither.
        keepBest({ it.startsWith("It has") && it.endsWith("sound system.") && it.length < 80 },
                 { (if ("-speaker" in it) 2 else 0) + (if (BRANDS.any { b -> b.second in it }) 4 else 0)
                   + (if ("Diamond" in it) 1 else 0) })
        // Tow claims: the capacity beats the plain "ready to tow".
        if (out.any { it.contains("tow up to") }) out.remove("It's ready to tow.")
        // Wheels: keep only the first "Check out these ... wheels." line and drop
        // "NN-inch wheels are standard." lines.
        val wheels = out.filter { it.startsWith("Check out these ") && it.endsWith(" wheels.") }
        // Only when a "Check out these" line exists do later wheel lines and the "standard" size
        // lines get dropped.
        if (wheels.isNotEmpty()) out = out.filter {
            it == wheels[0] || (it !in wheels && !it.matches(Regex("""^\d{2}-inch wheels are standard\.$""")))
        }.toMutableList()
        // Roof: the Sky Lounge line replaces the plainer roof lines.
        if (out.contains("The Sky Lounge panoramic roof lights up at night.")) {
            out.remove("It has a panoramic glass roof.")
            out.remove("It has a moonroof.")
        }
        // Diffs: the front-and-rear line replaces the rear-only one.
        if (out.any { it.contains("locking differentials front and rear") })
            out.remove("It has a locking rear differential for when it gets rough.")
        return out
    }

    // Key specs (torque, engine, drive, wheel size, powertrain) from the raw line items.
    fun specs(rawItems: List<String>): Map<String, String> {
        val out = LinkedHashMap<String, String>()
        for (raw in rawItems) {
            val l = unescape(raw).lowercase().trim()
            // This is the text between the first "(" and the last ")", or "" when there are none.
            // For example "torque (295 lb-ft @ 1600)" gives "295 lb-ft @ 1600".
            val inside = l.substringAfter("(", "").substringBeforeLast(")", "")
            when {
                // The hybrid combined figure always wins. It overwrites an earlier plain torque,
                // while a plain torque line only fills an empty slot.
                l.startsWith("hybrid system combined power torque") ->
                    Regex("""^(\d{2,4})""").find(inside)?.let { out["Torque"] = it.groupValues[1] }
                l.startsWith("torque (") ->
                    Regex("""^(\d{2,4})""").find(inside)?.let { if (out["Torque"] == null) out["Torque"] = it.groupValues[1] }
                // For example "v-8" gives "v8" and "i6" stays "i6".
                l.startsWith("cylinder configuration") ->
                    Regex("""^([a-z])-?(\d{1,2})""").find(inside)
                        ?.let { out["Config"] = it.groupValues[1] + it.groupValues[2] }
                l.startsWith("compressor") ->
                    out["Turbo"] = when {
                        "twin" in inside || "bi-turbo" in inside || "biturbo" in inside -> "twin-turbo"
                        "supercharg" in inside -> "supercharged"
                        "turbo" in inside -> "turbo"
                        else -> ""
                    }
                l.startsWith("engine liters") ->
                    Regex("""^(\d\.\d)""").find(inside)?.let { out["Liters"] = it.groupValues[1] }
                l.startsWith("drive type") -> out["Drive"] = inside
                l.startsWith("wheel size (") ->
                    Regex("""^(\d{2})""").find(inside)?.let { out["WheelSize"] = it.groupValues[1] }
                // Order matters here: "phev" and "mhev" both contain "hev", so the longer tags
                // must be tested first.
                l.startsWith("hybrid electric powertrain type") ->
                    out["Powertrain"] = when {
                        "bev" in inside -> "bev"
                        "phev" in inside -> "phev"
                        "mhev" in inside -> "mhev"
                        "hev" in inside -> "hev"
                        else -> ""
                    }
            }
        }
        // Empty values, such as an unknown compressor or powertrain, are dropped so callers only
        // see real specs.
        return out.filterValues { it.isNotEmpty() }
    }

    /** Options from the page's embedded state: the textMap description as name, the
     *  extended description as detail and msrPrice as price. Falls back to the bare
     *  textMap descriptions when no priced entries are found. Distinct by name. */
    fun includedOptions(html: String): List<Option> {
        // This only matches when msrPrice, extendedDescription and textMap.description appear in
        // exactly this order. The description must be 3 to 160 characters, with an escaped pair
        // counting as one.
        val out = Regex("""\"msrPrice\":([\d.]+),\"extendedDescription\":\"((?:[^\"\\]|\\.)*)\",\"textMap\":\{\"description\":\"((?:[^\"\\]|\\.){3,160})\"""")
            .findAll(html)
            .map { val text = unescape(it.groupValues[3]).trim()
                    Option(text, unescape(it.groupValues[2]).trim(), it.groupValues[1].toDoubleOrNull() ?: 0.0) }
            .toMutableList()
        // The bare-description fallback runs only when no priced entry matched at all, so the two
        // kinds are never mixed.
        if (out.isEmpty())
            for (m in Regex("""\"textMap\":\{\"description\":\"((?:[^\"\\]|\\.){3,160})\"""").findAll(html))
                out.add(Option(unescape(m.groupValues[1]).trim(), "", 0.0))
        // Keeps the first option seen for each name.
        return out.distinctBy { it.name }
    }

    /** Features stated in the fine print: CarPlay/Android Auto and hands-free driving speed. */
    fun fromFinePrint(detail: String): List<String> {
        val l = detail.lowercase()
        val out = ArrayList<String>()
        if ("carplay" in l) {
            // "Wireless " is added only when the exact phrase "wireless apple carplay" appears.
            val w = if ("wireless apple carplay" in l) "Wireless " else ""
            val aa = if ("android auto" in l) " and Android Auto" else ""
            out.add("${w}Apple CarPlay$aa")
        }
        Regex("hands-free driving up to (\\d+) mph").find(l)?.let {
            out.add("Hands-free highway driving up to ${it.groupValues[1]} mph") }
        return out
    }

    /** True when the line claims a feature for which none of the evidence words
     *  appear in the raw items. Only judged when there are at least 60 raw items. */
    fun doubts(line: String, raw: List<String>): Boolean {
        // With fewer than 60 raw items the list is too sparse to judge, so nothing is doubted.
        if (raw.size < 60) return false
        val blob = raw.joinToString("\n").lowercase()
        val l = line.lowercase()
        val checks = listOf(
            listOf("heated rear seats", "rear seats are heated") to
                listOf("heated rear seat", "rear heated", "front and rear heated"),
            listOf("ventilat") to listOf("ventilated", "cooled seat"),
            listOf("head-up", "heads-up") to
                listOf("head-up", "heads up", "head up", "heads-up"),
            listOf("360", "top view", "surround view", "cameras all around") to
                listOf("surround view", "360-degree", "360 camera", "360\u00b0",
                       "parking camera front", "top view", "parking camera left"),
            listOf("bang & olufsen", "bose", "burmester", "harman", "bowers", "sonos") to
                listOf("bang", "bose", "burmester", "harman", "bowers", "sonos"),
            listOf("panoramic") to listOf("panoram"),
            listOf("four-zone", "4-zone") to listOf("rear dual zone", "4-zone", "four-zone", "4 zone", "quad-zone"),
            listOf("soft-close", "soft close") to listOf("soft close", "soft-close"),
        )
        for ((triggers, backstop) in checks)
            // The first check whose trigger appears in the line while none of its evidence words
            // appear anywhere in the items decides the result.
            if (triggers.any { it in l } && backstop.none { it in blob }) return true
        return false
    }

    /** Color name -> spoken. Names that look like codes (two or more short
     *  all-caps words, or a single trailing letter) give "". */
    fun spokenColor(raw: String): String {
        var t = raw.trim()
        if (t.isEmpty()) return ""
        // For example "Alpine White ME" gives "Alpine White Metallic".
        t = t.replace(Regex("""\s+ME$"""), " Metallic").replace(Regex("""\s+MET$"""), " Metallic")
        val words = t.split(" ").filter { it.isNotEmpty() }
        // A code word has a letter, is at most four characters and is all caps, with AMG, M, RS
        // and S exempt. ME and MET were already expanded above, so they never count.
        val codes = words.count { it.any { c -> c.isLetter() } && it.length <= 4 && it == it.uppercase() && it.lowercase() !in setOf("amg", "m", "rs", "s") }
        // For example "BLK SNPR" has two code words and "Black Sapphire B" ends in a single
        // letter; both give "".
        if (codes >= 2 || (words.size > 1 && words.last().length == 1)) return ""
        for (junk in listOf(" Contemporary Interior Design", "Perforated and Quilted ",
                            "Perforated ", "Quilted ", "Extended ", "Full "))
            t = t.replace(junk, "")
        // For example "Black/Red" gives "Black and Red".
        return t.replace("/", " and ").replace(Regex("""\s+"""), " ").trim()
    }

    /** Dealer trim -> speakable trim, lowercased. */
    fun spokenTrim(raw: String): String {
        var t = raw.trim()
        // This uses the same case-preserving cut at " with " as spokenWheels; the junk words are
        // removed before lowercasing.
        t = t.lowercase().let { val w = it.indexOf(" with "); if (w >= 0) t.substring(0, w) else t }
        for (junk in listOf("High Gloss", "Fine Wood", "Fine-Wood", "Trim", "trim"))
            t = t.replace(junk, "")
        return t.replace(Regex("""\s+"""), " ").trim().lowercase()
    }
}
