package app.obnovio.services

import app.obnovio.model.Vehicle
import java.util.Locale

/**
 * Cheap script hygiene.
 *
 * Two sentences can state the SAME fact in different words, and some lines
 * repeat what is already covered elsewhere. Both are checkable mechanically:
 * [facts] extracts what a line is ABOUT as a small set of fact keys, and
 * [dedupe] drops lines whose facts are already covered or already claimed.
 *
 * The extraction is deliberately small and local: a fixed list of concept
 * buckets, each matched by a roster of phrases, so "all-wheel drive" and
 * " awd" land on the same fact.
 */
object ScriptSense {

    // concept key -> phrases that signal it; any hit in the padded, lowercased line counts
    private val concepts = listOf(
        "engine" to listOf("-liter", " liter ", "cylinder", "inline-six", "inline six", "flat-six", "flat six", " v6", " v8", " v10", " v12", "under the hood", "boxer"),
        "turbo" to listOf("turbo"),
        "supercharger" to listOf("supercharg"),
        "hybrid" to listOf("hybrid", "48-volt", "48 volt", "t-hybrid"),
        "ev" to listOf("fully electric", "all-electric", "no more gas stations"),
        "battery" to listOf(" kwh", "battery"),
        "charging" to listOf("charge at", "fast charg", "dc charg"),
        "range" to listOf(" range", "miles of range"),
        "transmission" to listOf("transmission", "pdk", "s tronic", "steptronic",
            "dual-clutch", "gearbox", "-speed"),
        "awd" to listOf("all-wheel drive", "all wheel drive", "quattro", "xdrive",
            "4matic", "4motion", " awd", "sure-footed", "planted in any weather"),
        "rwd" to listOf("rear-wheel drive", "rear wheel drive"),
        "fwd" to listOf("front-wheel drive", "front wheel drive"),
        "4wd" to listOf("four-wheel drive", "4x4", " 4wd"),
        "rearsteer" to listOf("rear-axle steering", "rear-wheel steering", "all-wheel steering", "rear axle steering"),
        "zerosixty" to listOf("0 to 60", "0-60", "zero to sixty"),
        "topspeed" to listOf("top speed", "tops out"),
        "brakes" to listOf("ceramic", "brake caliper"),
        "exhaust" to listOf("exhaust"),
        "suspension" to listOf("air suspension", "adaptive suspension", "adaptive damp", "pasm", "suspension"),
        "chrono" to listOf("sport chrono", "drive mode switch", "launch control"),
        "mpg" to listOf("miles per gallon", " mpg", "window sticker:"),
        "roof" to listOf("sunroof", "moonroof", "panoramic roof", "panoramic glass", "panoramic", "sky lounge", "glass roof"),
        "audio" to listOf("sound system", "speaker", "bang & olufsen", "bang and olufsen",
            "burmester", "harman", "bowers", "bose", "mark levinson", "meridian", "sonos", "revel", "audio"),
        "heatedseats" to listOf("heated front seats", "heated seats", "heated and ventilated", "seats are heated", "heated rear seats"),
        "heatedwheel" to listOf("heated steering wheel", "heated wheel"),
        "ventseats" to listOf("ventilated", "cooled seats"),
        "massage" to listOf("massag"),
        "sportseats" to listOf("sport seats", "adaptive sport seats", "18-way", "14-way",
            "20-way", "comfort seats", "multicontour"),
        "memoryseats" to listOf("memory seat", "memory settings", "remember your settings"),
        "upholstery" to listOf("leather", "leatherette", "mb-tex", "vernasca", "sensatec",
            "softex", "alcantara", "dinamica", "nappa", "cloth seats", "upholster"),
        "gauges" to listOf("gauge cluster", "virtual cockpit", "digital cockpit",
            "instrument cluster", "digital gauge", "curved display"),
        "screen" to listOf("touchscreen", "center screen", "center display", "mmi",
            "infotainment", "curved display", "idrive"),
        "hud" to listOf("head-up", "heads-up", "head up display"),
        "carplay" to listOf("carplay"),
        "androidauto" to listOf("android auto"),
        "wirelesscharge" to listOf("wireless charging", "wireless charger", "charging pad"),
        "nav" to listOf("navigation"),
        "climate" to listOf("zone automatic climate", "zone climate", "-zone", "climate control"),
        "ambient" to listOf("ambient lighting", "ambient light"),
        "tailgate" to listOf("tailgate", "liftgate", "power trunk", "hands-free trunk"),
        "keyless" to listOf("keyless", "comfort access", "proximity key"),
        "softclose" to listOf("soft-close", "soft close"),
        "carbontrim" to listOf("carbon fiber trim", "carbon-fiber trim"),
        "msportpro" to listOf("m sport package pro", "m sport professional"),
        "acc" to listOf("adaptive cruise"),
        "blindspot" to listOf("blind-spot", "blind spot"),
        "lane" to listOf("lane keep", "lane-keep", "lane centering", "lane departure", "lane change"),
        "crosstraffic" to listOf("cross-traffic", "cross traffic"),
        "aeb" to listOf("emergency braking", "collision warning", "brake for pedestrians", "brake on its own"),
        "parkassist" to listOf("parking assist", "park assist", "parkassist",
            "steer itself into a spot", "park itself", "park it for you"),
        "cam360" to listOf("360-degree", "360 camera", "360 view", "360° camera",
            "surround view", "top view", "top-view", "cameras all around"),
        "headlights" to listOf("headlight", "matrix", "laserlight", "laser light", "digital light"),
        "highbeams" to listOf("high beam"),
        "wheels" to listOf("-inch wheels", "inch wheels", "rides on", "these wheels", "wheels"),
        "thirdrow" to listOf("third row", "three rows"),
        "seating" to listOf("seats 5", "seats 7", "seats 8", "room for", "it seats", "seating for"),
        "cargo" to listOf("cargo"),
        "tow" to listOf(" tow ", " tow,", " tow.", "towing", "tow hitch", "trailer"),
        "miles" to listOf("miles on it", "brand new", "only has", "basically brand new"),
        "cpo" to listOf("certified pre-owned", "porsche approved", " cpo", "approved certified"),
        "owner" to listOf("one-owner", "one owner", "single owner"),
        "carfax" to listOf("carfax", "clean history", "accident-free", "no accidents"),
        "warranty" to listOf("warranty"),
        "frunk" to listOf("front trunk", "frunk"),
        "liftaxle" to listOf("front-axle lift", "nose lift", "front axle lift"),
        "stitching" to listOf("stitching")
    )

    // a number counts only when the token right after it is its unit;
    // bare digits would also catch prices and seat counts
    private val unitFacts = listOf(
        "hp" to listOf("horsepower", "hp"),
        "lbft" to listOf("lb-ft", "pound-feet"),
        "mph" to listOf("mph", "miles per hour"),
        "kwh" to listOf("kwh")
    )

    private val tokenSplit = Regex("[ ,()]+")
    private val nonDigits = Regex("[^0-9]+")

    /**
     * What [line] is actually ABOUT — a set you can dedupe on, or check
     * against what's covered. Never empty: a line nothing else catches comes
     * back as its letters and digits, so two identical lines still match.
     */
    fun facts(line: String, car: Vehicle): Set<String> {
        val lower = line.lowercase(Locale.ROOT)
        // Padding with spaces lets phrases such as " hp", " awd" and " tow " match at the very
        // start or end of the line, and the curly apostrophe is folded so "let's hop inside" also
        // matches typographic text.
        val l = " ${lower.replace("’", "'")} "
        val out = linkedSetOf<String>()
        // A line may hit several concepts at once; "curved display" lands in both gauges and
        // screen. The linked set keeps facts in concept-list order.
        for ((fact, words) in concepts) if (words.any { l.contains(it) }) out.add(fact)
        // These coarse keys fire without a number, so "lots of torque" and "400 lb-ft" still clash
        // on "torque".
        if (l.contains("horsepower") || l.contains(" hp")) out.add("power")
        if (l.contains("lb-ft") || l.contains("torque")) out.add("torque")
        // Splitting on spaces, commas and parentheses turns "(335 hp)" into "335" followed by
        // "hp".
        val tokens = l.split(tokenSplit).filter { it.isNotEmpty() }
        tokens.forEachIndexed { i, token ->
            val n = token.filter { it.isDigit() || it == '.' }
            // The digits count only when a next token exists to act as their unit. "3.0" keeps its
            // dot, so "3.0 kwh" gives "kwh:3.0".
            if (n.isNotEmpty() && i + 1 < tokens.size) {
                val next = tokens[i + 1].trimPunctuation()
                // The unit is compared after trimPunctuation, so "335 horsepower." still gives
                // "hp:335".
                // A unit of three words ("miles per hour") is read from the next three tokens.
                val next3 = tokens.drop(i + 1).take(3).joinToString(" ").trimPunctuation()
                unitFacts.forEach { (fact, words) -> if (next in words || next3 in words) out.add("$fact:$n") }
            }
        }
        val color = car.exteriorColor.lowercase(Locale.ROOT)
        val cabin = car.interiorColor.lowercase(Locale.ROOT)
        // The emptiness checks matter because contains("") is true for every line, and an empty
        // color would otherwise tag every line as "paint".
        if (color.isNotEmpty() && l.contains(color)) out.add("paint")
        if (cabin.isNotEmpty() && l.contains(cabin)) out.add("cabincolor")
        if (l.contains("let's hop inside")) out.add("hopin")
        val plant = car.specs["PlantCity"].orEmpty().lowercase(Locale.ROOT)
        if (plant.isNotEmpty() && l.contains(plant) || l.contains("this one was built in")) out.add("plant")
        if (l.startsWith(" fun fact:")) {
            // This takes the first four-digit run starting with 19 or 20. "Fun fact: in 1963, ..."
            // gives "year:1963", so two fun facts about the same year clash.
            val firstYear = l.split(nonDigits).firstOrNull {
                it.length == 4 && (it.startsWith("19") || it.startsWith("20"))
            }
            if (firstYear != null) out.add("year:$firstYear")
        }
        // A line whose only fact is "hopin" also gets its text key.
        if (out.isEmpty() || out == setOf("hopin")) {
            // nothing catchable: two lines with the same words are still the
            // same line
            out.add("text:${l.filter { it.isLetterOrDigit() }}")
        }
        return out
    }

    /**
     * Drop repeats across the whole script: a line is skipped when any of its
     * facts is [covered], or when it shares facts with earlier kept lines
     * without stating strictly more than all of them together. A line that
     * does state strictly more replaces those earlier lines.
     */
    fun dedupe(lines: List<String>, car: Vehicle, covered: Set<String> = emptySet()): List<String> {
        // The order of lines matters: an earlier line is kept until a later one states strictly
        // more.
        val p = Picker(car, covered)
        lines.forEach { p.offer(it) }
        return p.lines
    }

    /**
     * A run of "It has ... ." spec lines reads like a checklist. The first
     * line of a run stays as is; the following ones get their opener swapped,
     * cycling through a fixed set of phrasings.
     */
    fun naturalize(lines: List<String>): List<String> {
        var run = 0
        return lines.map { line ->
            if (line.startsWith("It has ") && line.endsWith(".")) {
                val rest = line.removePrefix("It has ")
                val singular = rest.startsWith("a ") || rest.startsWith("an ") || rest.startsWith("the ")
                // Position 0 keeps the original opener and positions 1 to 4 swap it, so the sixth
                // "It has" line in a run is left unchanged again.
                val out = when (run % 5) {
                    0 -> line
                    1 -> "You've also got $rest"
                    2 -> "It comes with $rest"
                    3 -> if (singular) "There's $rest" else "And you get $rest"
                    else -> "Plus, it has $rest"
                }
                run++
                out
            } else {
                // Any line that is not an "It has ... ." line ends the run.
                run = 0
                line
            }
        }
    }

    /**
     * Incremental deduper: feed lines in order with [offer], which returns
     * whether the line was kept. Kept lines and their facts are available
     * through [lines].
     */
    class Picker(private val car: Vehicle, covered: Set<String> = emptySet()) {
        /**
         * This copies the caller's set, so the caller's set is never mutated.
         */
        private val covered = covered.toMutableSet()
        private val _lines = mutableListOf<String>()
        private val lineFacts = mutableListOf<Set<String>>()
        /**
         * This is the backing list typed as read-only, not a copy, so it reflects later offers.
         */
        val lines: List<String> get() = _lines

        fun offer(line: String): Boolean {
            val f = facts(line, car)
            // A single fact already covered is enough to drop the whole line.
            if (covered.any { it in f }) return false
            // These are the indices of every kept line that shares at least one fact with this
            // one, in ascending order.
            val clashes = lineFacts.indices.filter { i -> lineFacts[i].any { it in f } }
            if (clashes.isEmpty()) {
                _lines.add(line); lineFacts.add(f)
                return true
            }
            val old = clashes.flatMap { lineFacts[it] }.toSet()
            // The new line must hold the union of all clashing lines' facts plus at least one
            // more. For example, kept {awd} and {turbo} are both replaced by {awd, turbo, power},
            // but not by {awd, turbo}.
            if (f.containsAll(old) && f.size > old.size) {
                // The replacement takes the slot of the earliest clashing line, so it keeps that
                // line's position in the script.
                val k = clashes.first()
                _lines[k] = line; lineFacts[k] = f
                // Removing from the highest index down keeps the lower indices still to be removed
                // valid.
                clashes.drop(1).sortedDescending().forEach {
                    _lines.removeAt(it); lineFacts.removeAt(it)
                }
                return true
            }
            return false
        }
    }
}
