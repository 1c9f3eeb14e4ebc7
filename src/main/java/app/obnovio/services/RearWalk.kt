package app.obnovio.services

import app.obnovio.model.Vehicle

/**
 * Back-of-the-car narration for the closing stretch of a walk-around.
 */
object RearWalk {

    /**
     * One thing worth saying at the back of the car. [replaces] names an already said
     * all-wheel drive line that this one stands in for.
     */
    class Line(val text: String, val replaces: String? = null)

    /**
     * The line the walk says for all-wheel drive. An all-wheel drive badge carries it
     * as [Line.replaces] when it has already been said.
     */
    const val genericAWD = "All-wheel drive, so it's sure-footed in rain and snow."

    private const val sure = "so it's sure-footed in rain and snow."

    /**
     * A model badge, matched per make, with what to say about it.
     */
    class Rule(
        val make: String,
        val pattern: Regex,
        val word: String,
        val says: String,
        val kind: String = "",
        val loud: Boolean = false
    )

    /** Checked in order; the first usable match gives the badge line. */
    private val rules: List<Rule> = listOf(
        Rule("bmw", Regex("^(x[3-6] m|m[2-8])\\b", RegexOption.IGNORE_CASE), "M",
            "That's the real thing, straight from BMW's M division.", "", loud = true),
        Rule("bmw", Regex("\\bm\\d{2,3}", RegexOption.IGNORE_CASE), "M",
            "That means BMW's M division had a hand in it.", "", loud = true),
        Rule("bmw", Regex("xdrive\\d+e\\b|\\b\\d{3}e\\b", RegexOption.IGNORE_CASE), "e",
            "That little e means it's a plug-in hybrid.", "hybrid", loud = false),
        Rule("bmw", Regex("xdrive", RegexOption.IGNORE_CASE), "xDrive",
            "That's BMW's all-wheel drive, so it's sure-footed in rain and snow.", "awd", loud = false),
        Rule("mini", Regex("john cooper works|jcw", RegexOption.IGNORE_CASE), "John Cooper Works",
            "That's the fastest MINI you can get.", "", loud = true),
        Rule("mini", Regex("all4", RegexOption.IGNORE_CASE), "ALL4",
            "That's MINI's all-wheel drive, so it's sure-footed in rain and snow.", "awd", loud = false),
        Rule("mercedes", Regex("maybach", RegexOption.IGNORE_CASE), "Maybach",
            "That's the very top of the Mercedes world.", "", loud = false),
        Rule("mercedes", Regex("amg", RegexOption.IGNORE_CASE), "AMG",
            "That's Mercedes' performance division.", "", loud = true),
        Rule("mercedes", Regex("4matic", RegexOption.IGNORE_CASE), "4MATIC",
            "That's Mercedes' all-wheel drive, so it's sure-footed in rain and snow.", "awd", loud = false),
        Rule("audi", Regex("^rs|\\brs ?[3-7q]", RegexOption.IGNORE_CASE), "RS",
            "That's the top of Audi's performance ladder.", "", loud = true),
        Rule("audi", Regex("^s[3-8]\\b|^sq[5-8]\\b", RegexOption.IGNORE_CASE), "S",
            "That means it's the sport version.", "", loud = true),
        Rule("audi", Regex("quattro", RegexOption.IGNORE_CASE), "quattro",
            "That's Audi's all-wheel drive, so it's sure-footed in rain and snow.", "awd", loud = false),
        Rule("porsche", Regex("gts", RegexOption.IGNORE_CASE), "GTS",
            "That's the sweet spot of the lineup, with more power and the sport options built in.", "", loud = true),
        Rule("porsche", Regex("turbo", RegexOption.IGNORE_CASE), "Turbo",
            "That's the top of the range.", "", loud = true),
        Rule("porsche", Regex("e-hybrid", RegexOption.IGNORE_CASE), "E-Hybrid",
            "That means it's a plug-in hybrid.", "hybrid", loud = false),
        Rule("porsche", Regex("carrera 4|targa 4|\\b4s\\b", RegexOption.IGNORE_CASE), "4",
            "That means all-wheel drive, so it's sure-footed in rain and snow.", "awd", loud = true),
        Rule("volvo", Regex("\\bt8\\b|recharge", RegexOption.IGNORE_CASE), "T8",
            "That's the plug-in hybrid, the most powerful one they make.", "hybrid", loud = false),
        Rule("volvo", Regex("\\bb[56]\\b", RegexOption.IGNORE_CASE), "B",
            "That means the mild-hybrid engine.", "hybrid", loud = false),
        Rule("honda", Regex("type r", RegexOption.IGNORE_CASE), "Type R",
            "That's the top of Honda's performance line.", "", loud = true),
        Rule("toyota", Regex("\\btrd\\b", RegexOption.IGNORE_CASE), "TRD",
            "That's Toyota's own racing shop.", "", loud = false)
    )

    /** Words that mean the walk has already gone on to the drivetrain itself. */
    private val awdWords = listOf(
        "all-wheel drive", "all wheel drive", "xdrive", "quattro", "4matic",
        "sure-footed", "four-wheel drive"
    )

    /**
     * Lines worth a few beats at the back of the car: a model badge decoded, the exhaust
     * tips or the absence of a tailpipe, and a line on the cargo area the body style calls for.
     */
    fun lines(car: Vehicle, said: List<String>): List<Line> {
        val out = mutableListOf<Line>()
        // Every "already said" check below is a substring test on this lowercased text, so a word
        // counts even when it appears inside a longer phrase.
        val all = said.joinToString(" ").lowercase()

        val make = car.make.lowercase()
        val trim = car.displayTrim.trim()
        // Falls back to the raw model when the display model is empty.
        val model = car.displayModel.ifEmpty { car.model }.trim()
        val fields = "$model $trim".trim()
        // && binds tighter than ||, so a BEV flag alone is enough. Otherwise the fuel type must
        // say electric and the cylinder count must be zero or unparseable. For example, "Electric"
        // with "4" cylinders is not treated as electric.
        val electric = car.electrification.uppercase().contains("BEV") ||
            car.fuelType.lowercase().contains("electric") && (car.engineCylinders.toIntOrNull() ?: 0) == 0

        // The badge the buyer can actually read, decoded against the make it belongs to.
        val hit = rules.filter {
            // The make is a substring match, so "mercedes-benz" still matches "mercedes". The trim
            // is also tested alone so anchored patterns such as ^rs or ^s[3-8] can match a badge
            // at the start of the trim, not just the start of the model.
            make.contains(it.make) && (it.pattern.containsMatchIn(fields) || it.pattern.containsMatchIn(trim))
        }
        // Only an exact copy of genericAWD counts. A reworded all-wheel drive line does not.
        val queuedAWD = said.firstOrNull { it == genericAWD }
        // Rule order decides which badge is spoken, so an M rule wins over xDrive on the same car.
        // Rules skipped here stay in hit and still count toward the exhaust line.
        val strong = hit.firstOrNull { rule ->
            when (rule.kind) {
                // Skipped once the drivetrain has come up, unless the generic AWD line
                // was said and this one can stand in for it.
                "awd" -> queuedAWD != null || awdWords.none { all.contains(it) }
                // Skipped when a hybrid has already been mentioned.
                "hybrid" -> !all.contains("hybrid")
                else -> true
            }
        }
        // Any earlier mention of "badge" suppresses this line, even if it was a different badge.
        if (strong != null && !all.contains("badge")) {
            // replaces is non-null only for an all-wheel drive badge, and only when the generic
            // line was said.
            out.add(Line(
                "See the ${strong.word} badge? ${strong.says}",
                replaces = if (strong.kind == "awd") queuedAWD else null
            ))
        }

        // No tailpipe for an electric car, exhaust tips for a performance badge.
        if (!all.contains("tailpipe") && !all.contains("exhaust")) {
            // An electric car gets the no-tailpipe line even if a loud badge also matched.
            if (electric) {
                out.add(Line("And notice there's no tailpipe back here."))
            } else if (hit.any { it.loud }) {
                out.add(Line("Check out the exhaust tips. Let me start it up so you can hear it."))
            }
        }

        // What the rear opens into, unless the cargo area has already come up.
        if (listOf("liftgate", "tailgate", "trunk", "cargo").none { all.contains(it) }) {
            val body = car.bodyStyle.lowercase()
            when {
                // Body styles are checked before sedan, so a style naming both gets the liftgate
                // line. An unlisted style gets no cargo line.
                listOf("sport utility", "suv", "hatchback", "wagon", "crossover").any { body.contains(it) } ->
                    out.add(Line("Pop the liftgate and you've got room for luggage, golf clubs or a big grocery run."))
                body.contains("sedan") ->
                    out.add(Line("Pop the trunk and you've got room for luggage or a couple of golf bags."))
            }
        }

        // May be empty when nothing applies.
        return out
    }
}
