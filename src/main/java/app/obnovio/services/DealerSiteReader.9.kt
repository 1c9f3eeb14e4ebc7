/*
 * Turns scraped dealer listing text into short, spoken-style sentences about a vehicle. parse
 * pulls labelled values such as colour, mileage and stock number from the page lines, then gathers
 * the feature list from named sections in the page leaves, or from the lines after a KEY FEATURES
 * heading. goodFeatures maps each feature line to at most one sentence through an ordered chain of
 * checks: remote rules first, then hand-written cases, then the FIXED keyword table. A cleanup
 * pass then drops sentences that overlap, before DealerFacts.finish produces the final list.
 */
package app.obnovio.services

import java.util.Locale

class DealerSiteReader {

    /**
     * All members live in the companion, so callers use DealerSiteReader.parse and goodFeatures
     * without creating an instance.
     */
    companion object {

        // Keywords, and the sentence used when a line contains any of them.
        private val FIXED = listOf(
            listOf("leather") to "It has leather seats.", listOf("moonroof") to "It has a moonroof.",
            listOf("panoramic") to "It has a panoramic glass roof.", listOf("tri-zone") to "It has tri-zone climate control.",
            listOf("rear climate") to "It has rear climate control.", listOf("auto-dim") to "The mirrors auto-dim so you don't get blinded at night.",
            listOf("keyless") to "It has keyless entry and push-button start.", listOf("cruise") to "It has cruise control.",
            listOf("remote start") to "It has remote start.", listOf("heated") to "It has heated seats.",
            listOf("360") to "It has a 360-degree camera.", listOf("pannable") to "It has a pannable rear-view camera.",
            listOf("parking assist", "reverse parking") to "It has Reverse Parking Assist.", listOf("front parking") to "It has Front Parking Assist.",
            listOf("carplay") to "It has Apple CarPlay.", listOf("android auto") to "It has Android Auto.", listOf("skyhook") to "It has a Skyhook button.",
            listOf("hud", "head-up") to "It has a heads-up display.", listOf("turbo") to "It has a turbo engine.", listOf("premium l") to "It has a premium engine warranty.",
            listOf("blind spot") to "It has a blind spot warning.", listOf("adaptive cruise") to "It has adaptive cruise control.", listOf("forward collision") to "It has forward collision warning.",
            listOf("lane departure") to "It has lane departure warning.", listOf("crumple") to "It has rear crumple zone reinforcement.", listOf("smart stab") to "It has smart stability control.",
            listOf("all-speed") to "It's all-speed traction control.", listOf("traction") to "It has traction control.", listOf("brake assist") to "It has brake assist.",
            listOf("stability") to "It has stability control.", listOf("airbags") to "It has front seat side airbags.", listOf("delay-off") to "It has a delay-off headlight.",
            listOf("emergency communications") to "It has emergency communications.", listOf("immobilizer") to "It has an engine immobilizer.", listOf("child-safety") to "It has child-safety door locks.",
            listOf("impact sensor") to "It has an impact sensor.", listOf("recoverable") to "It has recoverable engine components.", listOf("mechanical instruments") to "It has mechanical instruments.",
            listOf("warning instruments") to "It has warning instruments.", listOf("collision mitigation") to "It has collision mitigation.", listOf("side curtain") to "It has side curtain airbags.",
            listOf("adaptive headlight") to "It has adaptive headlights.", listOf("tire pressure", "tpms") to "It has tire pressure monitoring.", listOf("power mirrors") to "It has power mirrors.",
            listOf("air filtration") to "It has air filtration.", listOf("bluesteel") to "It has BlueSteel Ceramic Metallic paint.", listOf("black roof") to "It has a contrasting black roof.",
            listOf("mudflaps") to "It has mudflaps.", listOf("cargo tie") to "It has cargo tie-down straps.", listOf("tpms", "tire pressure") to "It has tire pressure monitoring.",
            listOf("tow", "trailer") to "It's trailer ready and can tow.", listOf("one-touch up", "one touch up") to "It has one-touch up windows.", listOf("100-watt") to "It has a 100-watt power outlet.",
            listOf("front power") to "It has a front power outlet.", listOf("dome") to "It has a dome light.", listOf("driver and front passenger insid") to "It has vanity mirrors for driver and passenger.",
            listOf("driver and passenger vanity") to "It has vanity mirrors for driver and passenger.", listOf("skid protection") to "It has a skid plate.",
            listOf("tailpip") to "It has a dual tailpipe.", listOf("driver and rear passenger") to "It has rear power windows.", listOf("adaptive cruise") to "It has adaptive cruise control.",
            listOf("engine immo") to "It has an engine immobilizer.", listOf("auto-off") to "It has auto-off headlights.", listOf("driver vanity") to "It has a driver vanity mirror.",
            listOf("front powerpoint") to "It has a front power outlet."
        )

        // Lowercase brand keyword, and the brand name used in the sentence.
        private val SOUND_BRANDS: List<Pair<String, String>> = emptyList()

        /**
         * Each prepared item either hits one branch and moves on with continue, or falls through
         * to the next check, so branch order decides which sentence wins. The output keeps the
         * order in which sentences were first seen.
         */
        fun goodFeatures(items: List<String>): List<String> {
            // Keeps the output free of duplicates with a linear contains check. Identical
            // sentences reached from different keywords, such as tire pressure via "tpms" or "tire
            // pressure", appear only once.
            fun add(out: MutableList<String>, s: String) {
                if (!out.contains(s)) out.add(s)
            }

            val out = ArrayList<String>()
            // Set by the brand, "premium sound" and 10-or-more-speaker branches, and read only
            // after the loop.
            var premiumSound = false
            // The loop reads prepared.items, while finish later receives prepared.lines.
            val prepared = DealerFacts.prepare(items)
            for (raw in prepared.items) {
                val t = raw.replace("Â®", "®").trim()
                val l = t.lowercase(Locale.ROOT)
                // Lines of 90 characters or more are skipped before any rule is tried.
                if (t.length >= 90) continue
                // Runs before RemoteRules.skip and RemoteRules.features are read on every item.
                RemoteRules.loadCached()
                if (RemoteRules.skip.any { l.contains(it) }) continue
                val remote = RemoteRules.features.firstOrNull { f -> f.match.any { l.contains(it) } }
                // A matching remote feature wins over every local rule below, including the FIXED
                // table.
                if (remote != null) { add(out, remote.line); continue }
                // Taillights
                if (listOf("taillight", "tail light", "tail lamp", "taillamp", "rear lamp", "rear light", "rear combination lamp").any { l.contains(it) }) {
                    // "oled" is tested first because any line containing "oled" also contains
                    // "led". A taillight line with neither still hits the continue, so it adds
                    // nothing.
                    if (l.contains("oled")) add(out, "Around back, the taillights are OLED, so they look crisp and sharp at night.")
                    else if (l.contains("led")) add(out, "Around back, it has full LED taillights.")
                    continue
                }
                if (l.contains("diffuser")) { add(out, "The rear diffuser gives the back a sporty look."); continue }
                // For example, "Front Spoiler" is excluded here and falls through to the later
                // checks.
                if (l.contains("spoiler") && !l.contains("front spoiler")) { add(out, "It has a rear spoiler for a sportier look."); continue }
                // The three exhaust checks run in order: quad or "four " first, then dual without
                // "sport", then sport-style. So "Dual Sport Exhaust" skips the dual sentence and
                // lands on the sport one.
                if (l.contains("exhaust") && (l.contains("quad") || l.contains("four "))) { add(out, "Check out the quad tailpipes out back."); continue }
                if (l.contains("exhaust") && l.contains("dual") && !l.contains("sport")) { add(out, "Check out the dual tailpipes out back."); continue }
                if (l.contains("exhaust") && (l.contains("sport") || l.contains("performance") || l.contains("active") || l.contains("valve"))) { add(out, "It has a sport exhaust, so it sounds as good as it looks."); continue }
                val opener = listOf("liftgate", "tailgate", "trunk", "decklid", "deck lid")
                if (opener.any { l.contains(it) }) {
                    // The word is chosen as tailgate first, then trunk for "trunk" or any "deck",
                    // else liftgate.
                    val what = when { l.contains("tailgate") -> "tailgate"; l.contains("trunk") || l.contains("deck") -> "trunk"; else -> "liftgate" }
                    // Hands-free is tested before power, so "Hands-Free Power Liftgate" gives the
                    // hands-free sentence. An opener line with neither wording has no continue and
                    // falls through to the later checks.
                    if (l.contains("hands-free") || l.contains("hands free") || l.contains("kick") || l.contains("gesture") || l.contains("easy open")) {
                        add(out, "It has a hands-free $what. Just swing your foot under the bumper to open it."); continue
                    }
                    if (l.contains("power") || l.contains("automatic") || l.contains("electric")) {
                        add(out, if (what == "liftgate") "It has a power liftgate." else "It has a power $what."); continue
                    }
                }
                // drop(7) removes the 7-character "wheels:" label from the original-case text. For
                // example, "Wheels: 19in Alloy" becomes "Check out these 19in Alloy wheels."
                if (l.startsWith("wheels:")) { add(out, "Check out these " + t.drop(7).trim() + " wheels."); continue }
                val brand = SOUND_BRANDS.firstOrNull { l.contains(it.first) }
                if (brand != null) { add(out, "It has the ${brand.second} sound system."); premiumSound = true; continue }
                if (l.contains("premium sound") || l.contains("premium audio")) { premiumSound = true; continue }
                // The count must be the first word. "12 speakers" gives "It has a 12-speaker sound
                // system.", while "8 speakers" has no continue here and goes on to the later
                // checks.
                if (l.endsWith(" speakers")) {
                    val n = l.split(" ").firstOrNull()?.toIntOrNull()
                    if (n != null && n >= 10) { add(out, "It has a $n-speaker sound system."); premiumSound = true; continue }
                }
                if (l.startsWith("primary lcd size") || l.startsWith("touchscreen size") || l.startsWith("display size")) {
                    // Takes the first run of digits and dots after the label. For example,
                    // "touchscreen size: 10.25 in" parses to 10.25 and rounds to 10. Sizes under 7
                    // inches add nothing but still hit the continue.
                    val inches = l.dropWhile { !it.isDigit() }.takeWhile { it.isDigit() || it == '.' }.toDoubleOrNull()
                    if (inches != null && inches >= 7.0) add(out, "It has a ${Math.round(inches)}-inch center screen.")
                    continue
                }
                // Fancy headlight tech (laser, HD matrix, digital light) worth a line
                if (l.contains("laser") || l.contains("matrix") || l.contains("digital light")) {
                    // Built from the original-case text. For example, "Matrix LED Headlights"
                    // first becomes "Check out the Matrix LED Headlights headlights.", and the
                    // second replace turns that into "Check out the Matrix LED headlights."
                    val line = "Check out the $t headlights."
                        .replace("headlights headlights", "headlights")
                        .replace("Headlights headlights", "headlights")
                    add(out, line); continue
                }
                // Named packages worth a line
                if (l.contains("package") && !l.contains("package items") && t.length < 50 && !l.startsWith("show")) {
                    // For example, "Technology Package" becomes "It has the Technology Package."
                    add(out, "It has the $t.")
                    continue
                }
                // Only the first table entry whose keys appear in the line is used, through the
                // break. For example, "Reverse Parking Assist" matches the "parking assist" entry.
                for ((keys, sentence) in FIXED) {
                    if (keys.any { l.contains(it) }) {
                        // A "heated" hit on a line without "seat", such as a heated steering
                        // wheel, is passed over so the scan can try later entries.
                        if (sentence == "It has heated seats." && !l.contains("seat")) continue
                        add(out, sentence); break
                    }
                }
            }
            // Adds the generic line only when no brand or speaker-count sentence already mentions
            // a sound system.
            if (premiumSound && out.none { it.contains("sound system") }) add(out, "It has a premium sound system.")
            // None of the local branches produce the MB-Tex, SensaTec or leatherette sentences, so
            // in the shown code they can arrive only as remote rule lines. When a named material
            // is present, the generic leather and leatherette lines are dropped.
            if (out.contains("The seats are MB-Tex, soft and easy to care for.") || out.contains("The seats are SensaTec, soft and easy to care for.")) {
                out.remove("It has leather seats.")
                out.remove("The seats are a premium leatherette, soft and easy to care for.")
            } else if (out.contains("It has leather seats.") && out.contains("The seats are a premium leatherette, soft and easy to care for.")) {
                out.remove("It has leather seats.")
                out.remove("The seats are a premium leatherette, soft and easy to care for.")
            }
            // Each line below keeps the more specific sentence and drops the broader one it
            // covers.
            if (out.contains("It has a panoramic glass roof.")) out.remove("It has a moonroof.")
            if (out.contains("It has Apple CarPlay and Android Auto.")) out.remove("It has Apple CarPlay.")
            if (out.contains("Leather and Alcantara inside, just like a race car.")
                || out.contains("It has Nappa leather, the really soft stuff.")) out.remove("It has leather seats.")
            // Runs after all removals, so combineSeats sees the reduced list.
            val out2 = combineSeats(out)
            return DealerFacts.finish(out2, prepared.lines)
        }

        /** Parse a fetched page's text into a Result. */
        fun parse(text: String, title: String, leaves: List<String>): Result {
            /** Read "X:" style lines into the value after the label. */
            fun after(lines: List<String>, label: String): String {
                // The label match is case-sensitive and uses only the first matching line. A
                // missing label gives an empty string, not null.
                val hit = lines.firstOrNull { it.startsWith(label) } ?: return ""
                return hit.substring(label.length).trim()
            }

            val r = Result()
            // Lines are trimmed and blank lines removed, so a label test sees the label at the
            // very start of the line.
            val lines = text.split("\n").map { it.trim() }.filter { it.isNotEmpty() }

            r.exterior = after(lines, "Exterior:")
            r.interior = after(lines, "Interior:")
            r.miles = digitsOnly(after(lines, "Mileage:"))
            // Falls back to a case-insensitive "MILEAGE:" line when the exact "Mileage:" label
            // found no digits.
            if (r.miles.isEmpty()) {
                lines.firstOrNull { it.uppercase(Locale.ROOT).startsWith("MILEAGE:") }
                    ?.let { r.miles = digitsOnly(it) }
            }
            lines.firstOrNull { it.uppercase(Locale.ROOT).startsWith("STOCK:") }
                ?.let { r.stock = it.drop(6).trim() }
            // Looks for "CPO" as a title prefix or as a separate word inside the title, or for the
            // phrase anywhere in the page text.
            r.certified = title.startsWith("CPO ") || title.contains(" CPO ") || text.contains("Certified Pre-Owned")

            val raw = ArrayList<String>()
            // Both leaf sections are appended, so a page that has both contributes lines from
            // each.
            raw.addAll(section(leaves, "KEY FEATURES", listOf("Specifications")))
            raw.addAll(section(leaves, "Equipped with features you'll love", listOf("This ", "Free CARFAX", "Review ownership")))
            // The line-based fallback runs only when neither leaf section produced anything.
            if (raw.isEmpty()) {
                val start = lines.indexOfFirst { it.uppercase(Locale.ROOT) == "KEY FEATURES" }
                if (start >= 0) {
                    val stops = listOf("SPECIFICATIONS", "EXTERIOR", "INTERIOR", "MECHANICAL", "SAFETY")
                    for (i in start + 1 until lines.size) {
                        // A stop heading must fill the whole line, compared in upper case. With no
                        // stop heading, collection runs to the last line.
                        if (lines[i].uppercase(Locale.ROOT) in stops) break
                        raw.add(lines[i])
                    }
                }
            }
            val caps = raw.map { capitalizedWords(it) }
            r.features = goodFeatures(caps).toMutableList()
            // A snapshot taken before the one-owner sentence is inserted, so unverified never
            // holds that sentence.
            r.unverified = r.features.toList()
            // Inserted at index 0 so the one-owner sentence comes first in the features list.
            if (leaves.contains("CARFAX One-Owner") || text.contains("CARFAX One-Owner")) r.features.add(0, "It's a CARFAX one-owner car.")
            return r
        }
    }
}
