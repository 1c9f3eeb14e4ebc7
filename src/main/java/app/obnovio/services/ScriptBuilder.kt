package app.obnovio.services

import app.obnovio.model.ScriptLine
import app.obnovio.model.Vehicle
import app.obnovio.model.WalkaroundScript
import java.io.IOException

/**
 * Builds a walkaround script from a Vehicle.
 */
object ScriptBuilder {

    /**
     * Spoken words for common cylinder counts; any other positive count falls back to digits in
     * talkingPoints, so "5" becomes "5-cylinder".
     */
    private val cylinderNames = mapOf(
        3 to "three", 4 to "four", 6 to "six", 8 to "eight", 10 to "ten", 12 to "twelve"
    )

    /** Most-specific / hype-worthy terms, strongest first. */
    internal val highlightKeys = listOf(
        "adaptive cruise", "blind-spot", "lane keep",
        "heated", "ventilated", "massage", "panoramic", "moonroof", "sunroof",
        "harman", "bowers", "burmester", "bang & olufsen", "head-up", "heads-up",
        "360", "surround view", "parking assist", "driving assist", "adaptive cruise",
        "carplay", "wireless", "m sport", "amg", "s line", "premium package",
        "executive", "tow", "third row"
    )

    /**
     * Tiered interest ranking — bigger number = stronger hook. Used to rank
     * lines in excitement().
     */
    private val tiers: List<Pair<Int, List<String>>> = listOf(
        10 to listOf(
            "bang & olufsen", "bang and olufsen", "burmester", "bowers & wilkins",
            "mark levinson", "meridian", "ceramic", "massage", "night vision",
            "rear-axle steering", "launch control", "sport chrono", "carbon",
            "first hybrid", "limited edition", "one of ", "all-wheel steering",
            "push-to-pass", "most powerful", "0 to 60 in 3", "0 to 60 in 2",
            "can park it for you", "park itself"
        ),
        9 to listOf(
            "air suspension", "adaptive suspension", "head-up", "-speaker",
            "bose", "harman kardon", "revel", "performance package", "m sport",
            "amg", "s line", "black optic", "zero to sixty", "valcona", "oled",
            "0 to 60", "passenger display", "passenger touchscreen", "sonos",
            "dashcam", "twin-turbo v8"
        ),
        8 to listOf(
            "panoramic", "nappa", "alcantara", "dinamica", "merino", "wheels",
            "soft-close", "soft close", "ambient lighting", "matrix", "laser",
            "digital light", "one-owner", "certified pre-owned", "porsche approved",
            "third row", "package", "range on a charge", "horsepower", "lb-ft"
        ),
        7 to listOf(
            "ventilated", "heated and ventilated", "heated steering",
            "digital cockpit", "sport seats", "brand-new tires", "warranty",
            "only has", "brand new", "cameras all around", "wireless"
        ),
        6 to listOf(
            "moonroof", "sunroof", "adaptive cruise", "power liftgate",
            "memory seats", "tow", "heated seats", "rear seats are heated",
            "leather", "fully electric", "plug-in hybrid", "turbo"
        ),
        4 to listOf(
            "navigation", "carplay", "wi-fi", "blind-spot", "parking sensors",
            "all-wheel", "under the hood", "stitching",
            "the dash has", "rides on", "seats "
        ),
        // 2 — filler, but still a real spec
        2 to listOf(
            "inside, it's", "check out this", "interior up close",
            "it's finished in", "pops in the sunlight",
            "miles per gallon", "window sticker", "transmission",
            "it's a ",
            "legroom", "headroom", "shoulder room", "it weighs", "wheelbase",
            "backup camera", "lane departure", "tire pressure", "collision"
        )
    )

    /**
     * Words that mark a line as PERFORMANCE.
     * Matched against the lowercased line (padded with spaces).
     */
    private val performanceWords = listOf(
        "horsepower", " hp ", " hp,", " hp.", "lb-ft", "torque", "0 to 60", "0-60",
        "zero to sixty", "top speed", "tops out", " mph", "turbo", "supercharg",
        "engine", "electric motor", "all-electric", "fully electric", " v6", " v8",
        " v10", " v12", "flat-six", "flat six", "cylinder", "-liter", " liter ",
        "hybrid", "plug-in", "battery", " kwh", "charging", "charge", " range",
        "transmission", "pdk", "gearbox", "dual-clutch", "manual transmission",
        "all-wheel drive", "awd", "quattro", "xdrive", "4matic", "rear-wheel drive",
        "front-wheel drive", "four-wheel drive", "4x4", "rear-axle steering",
        "rear-wheel steering", "all-wheel steering", "suspension", "sport chrono",
        "launch control", "exhaust", "ceramic", "brakes", "nürburgring",
        "nurburgring", " lap ", "track", "performance", "drive mode", "sport mode",
        "torque vectoring", "differential", " mpg", "miles per gallon",
        "fuel economy", "pulls hard", "fun to drive", "handling", "acceleration",
        "quick"
    )

    /** Which walk a line belongs to, from its text and its group. */
    fun section(line: String, group: String): Int {
        // The checks run in a fixed order and the first match wins. Sections are 0 outside, 1
        // drive, 2 the hop-inside bridge, 3 inside, 4 space, 5 safety and tech, and 6 fun facts.
        val l = line.lowercase()
        // Fun facts go to section 6. walkKey maps that to walk position 6, so they sort after
        // every other walk.
        if (l.startsWith("fun fact:")) return 6
        // The hop-inside bridge has its own section 2. walkKey places it between the outside and
        // drive lines, which share position 0, and the cabin at 3.
        if (l.startsWith("let's hop inside")) return 2
        // safety lines join the tech walk unless they describe the car itself
        if (group != "car" && listOf(
                "blind-spot", "blind spot", "cross-traffic", "cross traffic",
                "lane keep", "lane-keep", "lane departure", "collision",
                "emergency braking", "adaptive cruise", "pre sense", "safety sense",
                "eyesight", "honda sensing"
            ).any { l.contains(it) }
        ) return 5
        // the space / people walk
        if (listOf(
                "back seat", "rear seat", "second row", "third row",
                "three rows", "cargo", "cubic feet", "frunk", "trunk up front"
            ).any { l.contains(it) } && !l.contains("heated rear")
        ) return 4
        // The group is used only after the safety and space keyword checks. So a "car" line that
        // mentions a third row still goes to 4, not 0. Groups not listed here fall through to the
        // package rule and then the keyword rules.
        when (group) {
            "safety" -> return 5
            "car" -> return 0
            "size" -> return 4
            "drive" -> return 1
            "interior" -> return if (isPerformance(l)) 1 else 3
        }
        // equipment / lights / genie / other
        if (l.startsWith("it has the ") && l.contains("package") &&
            listOf("performance", "driver", "dynamic", "track").none { it in l }
        ) {
            // An appearance package such as "night" or "design" counts as an outside feature. Any
            // other package goes inside if it names a cabin word, and to tech otherwise.
            return if (listOf("m sport", "s line", "amg line", "black optic",
                    "night", "design", "exterior", "carbon", "appearance")
                    .any { it in l }
            ) 0
            else if (insideWords.any { it in l }) 3 else 5
        }
        // The order decides ties. "Heated steering wheel" hits insideWords ("steering") before
        // outsideWords ("wheel"), so it routes to 3. Performance wording beats both.
        return when {
            l.contains("skid plate") -> 0       // underneath
            // isPerformance vetoes seat and phone lines, so "sport seats" never lands in the drive
            // walk here.
            isPerformance(l) -> 1               // the drive walk
            insideWords.any { it in l } -> 3    // the interior walk
            outsideWords.any { it in l } -> 0   // the outside walk
            engineWords.any { it in l } -> 1    // under the hood
            else -> 5                           // safety & tech
        }
    }

    /**
     * Matched as plain substrings of the lowercased line. Stems like "ventilat" and "massag" catch
     * every ending.
     */
    private val insideWords = listOf(
        "seat", "heated", "ventilat", "massag", "steering", "sunroof", "moonroof",
        "sky lounge", "panoram", "sound", "audio", "harman", "bowers", "burmester",
        "speaker", "display", "screen", "ambient", "upholster", "leather",
        "veganza", "sensafin", "merino", "trim", "climate", "zone", "console",
        "wireless", "carplay", "android", "head-up", "head up", "hud", "interior",
        "cupholder", "cabin", "dashboard", "cockpit", "fragrance", "air quality",
        "sunshade", "rear seat", "glove", "soft-close", "soft close", "headliner",
        "cupholder"
    )
    /**
     * Checked after insideWords, so a line naming both an inside term and an outside term goes
     * inside.
     */
    private val outsideWords = listOf(
        "wheel", "tire", "paint", "headlight", "taillight", "tail light", " led",
        "laser", "grille", "mirror", "exterior", "bumper", "roof rail", "tailgate",
        "liftgate", "trunk", "hood", "spoiler", "body", "door handle",
        "running board", "tow", "trailer", "hitch", "brake caliper", "calipers",
        "exhaust", "lights", "design package", "sport design", "black optic",
        "night package", "axle lift", "nose lift", "wipers", "light bar",
        "m sport package", "air flaps", "kidney grille", "roof rails"
    )
    /**
     * The last keyword check before the tech default of 5. Most of these terms also appear in
     * performanceWords, so they are usually caught one step earlier.
     */
    private val engineWords = listOf(
        "engine", "horsepower", " hp", "torque", "turbo", "hybrid", "electric",
        "battery", "charg", " range", "suspension", "0-60", "zero to sixty",
        "transmission", "all-wheel", "xdrive", "quattro", "4matic", "sport mode"
    )

    /**
     * Answers the question in three stages: the appearance-package veto, then the phone and seat
     * veto, then a substring scan of performanceWords.
     */
    fun isPerformance(line: String): Boolean {
        // Appearance packages are never the drive tier.
        val p = line.lowercase()
        // Same package test as in section(). A line of the form "It has the ... package" naming an
        // appearance term is never performance, even if it also says "sport".
        if (p.startsWith("it has the ") && p.contains("package") &&
            listOf("m sport", "s line", "amg line", "black optic", "design",
                "exterior", "appearance").any { it in p }
        ) return false
        // Phone and seat lines are never performance (rear-axle steering and a mid engine "behind
        // the seats" aside).
        val l = " " + line.lowercase() + " "
        // Example: "Sport seats with bolsters" returns false. "The engine sits right behind the
        // seats" passes this veto and matches "engine", so it returns true.
        if ("wireless" in l || "phone" in l || ("seat" in l && "rear-axle" !in l && "behind the seats" !in l)) {
            return false
        }
        // Padding the line with spaces lets edge terms like " hp " and " lap " match at the very
        // start or end. "300 hp" becomes " 300 hp ", which contains " hp ".
        return performanceWords.any { l.contains(it) }
    }

    /**
     * Ranks by the position of the earliest matching key in the list, not by where the term
     * appears in the text.
     */
    internal fun score(feature: String, keys: List<String>): Int {
        val f = feature.lowercase()
        // Only the first key in list order counts, even when a feature contains several keys.
        val idx = keys.indexOfFirst { f.contains(it) }
        // Strongest term scores highest; not found scores 0 (lowest).
        return if (idx >= 0) keys.size - idx else 0
    }

    /** Interest score for a single line — bigger = more hook. */
    fun excitement(line: String): Int {
        // The early returns below run in order. Each gives a fixed score before the tier tables
        // are consulted.
        val l = line.lowercase()
        if (l.startsWith("fun fact")) return 8
        // Boilerplate scores 1, below every tier and below the default of 5, so it sorts last.
        if (ScriptPolish.isBoilerplate(l)) return 1
        // An EV range line gets the top score of 10.
        if ("range on a charge" in l || "on electricity alone" in l) return 10
        // A feature that is standard on every trim scores 3. isFiller also treats such lines as
        // filler.
        if (l.endsWith(" standard.")) return 3           // feature standard on every trim
        // A top-speed line scores 9.
        if ("top speed is" in l) return 9
        // engine placement and fully-electric lines
        if (l.startsWith("under the hood is") || l.startsWith("out back is") ||
            l.startsWith("right behind the seats is") ||
            l.startsWith("it's fully electric")) return 10
        // Tiers are scanned from 10 downward, and the first tier with any match returns. "A
        // panoramic roof and leather" scores 8 from "panoramic", even though "leather" is tier 6.
        for ((score, keys) in tiers) {
            if (keys.any { l.contains(it) }) return score
        }
        if (l.startsWith("fun fact")) return 8
        // An unmatched line scores 5. That ranks it above lines that only hit the tier-4 or tier-2
        // terms.
        return 5
    }

    /** Order lines most-exciting → least (stable for ties). */
    fun ranked(lines: List<String>): List<String> =
        lines.sortedByDescending { excitement(it) }

    /**
     * Produces the basic script: an intro, one FEATURE line per talking point, an optional fun
     * fact, and a fixed closing. The walk builder below reuses it for its intro and as a fallback.
     */
    fun build(
        car: Vehicle,
        customerName: String,
        salesperson: String,
        dealer: String,
        funFact: String?
    ): WalkaroundScript {
        val lines = mutableListOf<ScriptLine>()
        // An empty customer name gives the generic greeting.
        val who = if (customerName.isEmpty()) "Hey there!" else "Hey $customerName!"
        // An empty salesperson drops the whole byline, dealer included. A salesperson with no
        // dealer ends at "It's <name>."
        val byline = if (salesperson.isEmpty()) ""
        else " It's $salesperson" + if (dealer.isEmpty()) "." else " at $dealer."

        lines += ScriptLine(
            ScriptLine.Kind.INTRO,
            "$who$byline Here's the ${car.colorAndTitle} we were talking about."
        )

        // Talking points keep the order talkingPoints gives them.
        for (point in talkingPoints(car)) {
            lines += ScriptLine(ScriptLine.Kind.FEATURE, point)
        }

        // Both null and "" skip the fun fact. The "Fun fact: " prefix is what section(),
        // excitement() and topic() look for.
        if (!funFact.isNullOrEmpty()) {
            lines += ScriptLine(ScriptLine.Kind.FUN_FACT, "Fun fact: $funFact")
        }

        lines += ScriptLine(
            ScriptLine.Kind.CLOSING,
            "It's ready for a test drive whenever you are. " +
                "Text me back and I'll have it pulled up front!"
        )

        // The list is always intro first and closing last, with features and any fun fact between.
        return WalkaroundScript(lines)
    }

    /** Clean, easy-to-say talking points. */
    fun talkingPoints(car: Vehicle): List<String> {
        // Points are appended in speaking order: power, hybrid, drivetrain, seating, top features,
        // then interior.
        val points = mutableListOf<String>()

        // Engine / power
        val engine = mutableListOf<String>()
        // A non-numeric cylinder count, or one of 0 or less, adds no cylinder word.
        val cylinders = car.engineCylinders.toIntOrNull()
        if (cylinders != null && cylinders > 0) {
            // Example: "6" gives "six-cylinder".
            engine += (cylinderNames[cylinders] ?: cylinders.toString()) + "-cylinder"
        }
        // Any turbo value whose first letter is "y" (for example "Yes") adds "turbo".
        if (car.turbo.isNotEmpty() && car.turbo.lowercase().startsWith("y")) engine += "turbo"
        // Treated as an EV either when the electrification says BEV, or when the fuel says
        // electric and no cylinder count is given.
        val isEV = car.electrification.uppercase().contains("BEV") ||
            (car.fuelType.lowercase().contains("electric") && car.engineCylinders.isEmpty())

        // The EV line takes the place of any engine description.
        if (isEV) {
            points += "It's fully electric, so no more gas stations."
        } else if (engine.isNotEmpty()) {
            // Example: displacement "3.0", 6 cylinders, turbo "Yes" and 382 hp give "Under the
            // hood is a 3.0-liter six-cylinder turbo engine making 382 horsepower." This opening
            // is one that excitement() scores 10.
            val desc = buildString {
                append(enginePlace(car)).append(" is a ")
                if (car.displacementL.isNotEmpty()) append("${car.displacementL}-liter ")
                append(engine.joinToString(" ")).append(" engine")
                if (car.horsepower.isNotEmpty()) append(" making ${car.horsepower} horsepower")
                append(".")
            }
            points += desc
        } else if (car.horsepower.isNotEmpty()) {
            points += "It puts out ${car.horsepower} horsepower."
        }

        // Plug-in hybrid / hybrid
        val e = car.electrification.lowercase()
        // The plug-in test must come first, because "phev" also contains "hev" and would otherwise
        // take the plain hybrid line.
        when {
            e.contains("phev") || e.contains("plug") ->
                points += "It's a plug-in hybrid, so you can do daily driving on electric."
            e.contains("hev") || e.contains("mild") || e.contains("hybrid") ->
                points += "There's a hybrid assist for smoother starts and better mileage."
        }

        // Drivetrain
        val d = car.drivetrain.lowercase()
        val t = car.trim.lowercase()
        // All-wheel drive is read from the drivetrain text or from trim names that imply it.
        val awd = d.contains("all") || d.contains("awd") || d.contains("4wd") || d.contains("4x4") ||
            t.contains("xdrive") || t.contains("4matic") || t.contains("quattro")
        // All-wheel drive is checked first. Rear-wheel drive is mentioned only when the car is not
        // AWD.
        if (awd) points += "All-wheel drive, so it's planted in any weather."
        else if (d.contains("rear") || d.contains("rwd")) points += "Rear-wheel drive, so it's really fun to drive."

        // Seating
        val rows = car.seatRows.toIntOrNull()
        // A non-numeric seat count drops the "room for" clause but not the row line.
        val seats = car.seats.toIntOrNull()
        // Three or more rows wins. Without a row count, seven or more seats still earns a line.
        when {
            // Example: rows "3" and seats "7" give "It has three rows of seating, so there's room
            // for 7."
            rows != null && rows >= 3 ->
                points += "It has three rows of seating" + (if (seats != null) ", so there's room for $seats" else "") + "."
            seats != null && seats >= 7 ->
                points += "Room for $seats with that third row."
        }

        // Top standout features — strongest first, in spoken wording
        car.features.sortedByDescending { score(it, highlightKeys) }
            .take(6)
            .filter { score(it, highlightKeys) > 0 }
            .forEach { points += FeatureWording.line(it) }

        // Interior color
        if (car.interiorColor.isNotEmpty()) {
            // The colour is lowercased so it reads mid-sentence.
            points += "Check out this ${car.interiorColor.lowercase()} interior."
        } else {
            // build(mode, ...) skips this bridge line and adds its own hop-inside line instead.
            points += "Let's hop inside and check out the interior."
        }

        return points
    }

    /**
     * Mode-driven walkaround: picks lines group by group through
     * ScriptSense.Picker (so no two lines repeat a fact), orders them along
     * the walk (outside, drive, inside, space, tech) and ends with the
     * closer's line.
     */
    fun build(
        mode: WalkMode,
        car: Vehicle,
        customerName: String,
        salesperson: String,
        dealer: String,
        genieFeatures: List<String> = emptyList(),
        interests: Set<Interest> = emptySet(),
        closer: Closer = Closer.TEST_DRIVE,
    ): WalkaroundScript {
        // The fun fact is passed as null, so base holds only the intro, FEATURE lines and closing.
        // Its FEATURE lines serve as the fallback further down.
        val base = build(car, customerName, salesperson, dealer, null)
        val introLines = base.lines
            .filter { it.kind == ScriptLine.Kind.INTRO }.toMutableList()
        // The voice is read once and used for the intro, bridges, opener and phrasing.
        val voice = ScriptVoice.current
        // The stock intro is replaced with the voice's intro when one exists.
        if (introLines.isNotEmpty()) {
            val introName = ScriptPolish.introName(car, voice)
            introLines[0] = introLines[0].copy(
                text = voice.intro(customerName, salesperson, dealer, introName)
            )
        }
        // The hook: the shopper's interests, called back in the intro.
        val hookLine = Interest.introLine(interests)
        // The interest hook is appended to the first intro line only.
        if (hookLine != null && introLines.isNotEmpty()) {
            introLines[0] = introLines[0].copy(
                text = introLines[0].text + " " + hookLine
            )
        }

        // When the interior color already names the upholstery, verified
        // lines drop their material wording.
        val spokenInterior = DealerFacts.spokenColor(car.interiorColor)
        // True when the spoken interior sentence already yields an "upholstery" fact. In that case
        // verified lines lose their material wording to avoid saying it twice.
        val leatherNamed = spokenInterior.isNotEmpty() &&
            "upholstery" in ScriptSense.facts("It's $spokenInterior in here.", car)
        // Keeps LineLibrary's group order. Only the first group seen with a given id is stored, so
        // later duplicates are ignored.
        val groups = LinkedHashMap<String, List<String>>()
        for (g in LineLibrary.groups(car, genieFeatures)) {
            if (!groups.containsKey(g.id)) {
                // Unverified lines are kept word for word, even when material wording is stripped
                // from the others.
                groups[g.id] = if (leatherNamed) g.lines.map {
                    if (car.isUnverified(it)) it else ScriptPolish.withoutMaterial(it)
                } else g.lines
            }
        }
        // Fun facts about the car's own brand are dropped.
        groups["funfacts"] = groups["funfacts"].orEmpty()
            .filter { !FunFactLibrary.isBrandFact(car.make, it.removePrefix("Fun fact: ")) }

        // Facts the walk already covers before any line is picked: the paint
        // and the interior color bridge.
        val startCovered = linkedSetOf<String>().apply {
            // With an exterior colour given, "paint" starts as covered, so the picker treats that
            // fact as already spoken.
            if (car.exteriorColor.isNotEmpty()) add("paint")
            // Facts whose key begins with "text:" are left out of the starting set.
            if (spokenInterior.isNotEmpty()) addAll(
                ScriptSense.facts("It's $spokenInterior in here.", car)
                    .filter { !it.startsWith("text:") }
            )
        }
        // The picker starts with these facts already covered. It then accepts or rejects each
        // offered line.
        val picker = ScriptSense.Picker(car, startCovered)

        // Keyed by line text; the picked lines are later looked up here to find their section.
        val sectionOf = LinkedHashMap<String, Int>()   // line → section
        // Records the section first, then returns whether the picker accepted the line.
        fun offer(text: String, section: Int): Boolean {
            sectionOf[text] = section
            return picker.offer(text)
        }
        // Counts only lines the picker has accepted.
        fun sectionCount(n: Int): Int = picker.lines.count { sectionOf[it] == n }
        // Filler and hop-inside lines are never offered. The bridge is added later from
        // voice.hopInside.
        fun skip(text: String): Boolean =
            isFiller(text) || text.lowercase().startsWith("let's hop inside")
        // Verified lines first, then the most exciting (interest matches
        // weigh extra), then the original order.
        fun rankedFor(lines: List<String>): List<String> =
            lines.withIndex()
                .sortedWith(compareBy<IndexedValue<String>> { car.isUnverified(it.value) }
                    .thenByDescending {
                        // Verified lines come first, then the higher score, then the original
                        // index. A verified line scoring 5 that matches an interest (5+8=13)
                        // outranks an unmatched line scoring 10.
                        excitement(it.value) +
                            (if (interests.isNotEmpty() && Interest.matches(it.value, interests)) 8 else 0)
                    }
                    .thenBy { it.index })
                .map { it.value }
        // Fills a section up to `want` lines from the general groups.
        fun topUp(sec: Int, want: Int) {
            // Nothing is added once the section already has `want` lines.
            if (sectionCount(sec) >= want) return
            // Draws from the general groups, verified lines first, then by excitement. The sort is
            // stable, so ties keep group order.
            val pool = listOf("equipment", "genie", "car", "lights", "interior", "size")
                .flatMap { g -> groups[g].orEmpty().map { g to it } }
                .sortedWith(compareBy<Pair<String, String>> { car.isUnverified(it.second) }
                    .thenByDescending { excitement(it.second) })
            for ((g, text) in pool) {
                if (sectionCount(sec) >= want) break
                if (skip(text)) continue
                // Only "car" and "size" keep their group for routing. Every other group is passed
                // as "other", so section() routes it by keywords.
                val grp = when (g) {
                    "car" -> "car"
                    "size" -> "size"
                    else -> "other"
                }
                // A line is offered only if it actually routes to the section being filled.
                if (section(text, grp) == sec) offer(text, sec)
            }
        }

        // Lines matching the shopper's interests go in first.
        if (interests.isNotEmpty()) {
            // Intro, closing and fun-fact groups never count as interest matches.
            val flagged = groups.filterKeys { it !in setOf("open", "close", "funfacts") }
            val hit = flagged.flatMap { (g, ls) -> ls.map { g to it } }
                .filter { Interest.matches(it.second, interests) && !skip(it.second) }
                .sortedWith(compareBy<Pair<String, String>> {
                    // Verified interest lines come first, then the most exciting.
                    car.isUnverified(it.second)
                }.thenByDescending { excitement(it.second) })
            // n counts accepted lines only, so a line the picker rejects does not use up the cap.
            var n = 0
            for ((g, t) in hit) {
                // The cap is 2 interest lines on a QUICK walk and 4 otherwise.
                if (n >= (if (mode == WalkMode.QUICK) 2 else 4)) break
                // The group id itself is passed to section().
                if (offer(t, section(t, g))) n++
            }
        }
        // The mode's plan: how many lines to take from each group.
        val plan = mode.plan
        // Groups are filled in the order the plan lists them. Earlier groups cover facts first, so
        // the picker may then reject lines from later ones.
        for ((group, target) in plan) {
            // Counts accepted lines only. A rejection does not use up the group's target.
            var taken = 0
            for (text in rankedFor(groups[group].orEmpty())) {
                if (taken >= target) break
                if (skip(text)) continue
                if (offer(text, section(text, group))) taken++
            }
        }
        // Too few real lines: fall back on the basic talking points.
        if (picker.lines.count { !it.startsWith("Fun fact:") } < 3) {
            // Runs only when fewer than three non-fun-fact lines were picked. It offers the basic
            // talking points, routed by keywords.
            for (l in base.lines) {
                // The intro, closing and hop-inside bridge are not offered.
                if (l.kind != ScriptLine.Kind.FEATURE ||
                    l.text.lowercase().startsWith("let's hop inside")) continue
                offer(l.text, section(l.text, "other"))
                // On a QUICK walk the fallback stops once five lines in total are picked.
                if (mode == WalkMode.QUICK && picker.lines.size >= 5) break
            }
        }
        // The inside walk gets a minimum number of lines.
        val cabinFloor = if (mode == WalkMode.QUICK) 3 else 8
        // The cabin floor is 3 lines on a QUICK walk and 8 otherwise. Safety-group lines can help
        // fill it when they route inside.
        if (sectionCount(3) < cabinFloor) {
            val inside = listOf("interior", "genie", "equipment", "lights", "safety")
                .flatMap { g -> groups[g].orEmpty().map { g to it } }
                .sortedWith(compareBy<Pair<String, String>> { car.isUnverified(it.second) }
                    .thenByDescending { excitement(it.second) })
            for ((g, t) in inside) {
                if (sectionCount(3) >= cabinFloor) break
                if (skip(t)) continue
                // only lines that route inside
                if (section(t, if (g == "interior") "interior" else "other") == 3)
                    // These lines are recorded under section 3. The check just above already
                    // confirmed they route there.
                    offer(t, 3)
            }
        }
        // Floors for the outside walk and, on a full walk, the space walk.
        topUp(0, if (mode == WalkMode.QUICK) 1 else 4)
        // Only a FULL walk tops up the space walk, to two lines.
        if (mode == WalkMode.FULL) topUp(4, 2)

        // order is the pick index and breaks ties in the final sort. A line with no recorded
        // section falls back to 5.
        val picked = picker.lines.mapIndexed { i, t ->
            Picked(sectionOf[t] ?: 5,
                i, ScriptLine(
                    if (t.startsWith("Fun fact:")) ScriptLine.Kind.FUN_FACT
                    else ScriptLine.Kind.FEATURE, t))
        }.toMutableList()
        // The rear walk is added on FULL walks only.
        if (mode == WalkMode.FULL) {
            // The rear walk replaces the lines it covers.
            val rear = RearWalk.lines(car, picked.map { it.line.text })
            // Any picked line that a rear line names as replaced is removed.
            picked.removeAll { p -> rear.any { it.replaces == p.line.text } }
            // Rear lines are outside lines. Orders from 900 upward put them after picked lines
            // that share the same sort key.
            rear.forEachIndexed { i, r ->
                picked += Picked(0, 900 + i, ScriptLine(ScriptLine.Kind.FEATURE, r.text))
            }
        }
        // Outside lines with nothing from the front get a front opener.
        val outside = picked.filter { it.section == 0 }
        // `outside` is taken before any opener is added. A front opener (order -1) is added when
        // no outside line ranks 2 or lower, that is, none covers history, packages or the front.
        if (outside.isNotEmpty() && outside.none { storyRank(it.line.text, 0) <= 2 }) {
            // Every frontOpener line contains "up front" or "headlight", so it ranks 2 and sorts
            // at key 20.
            picked += Picked(0, -1, ScriptLine(ScriptLine.Kind.FEATURE, frontOpener(car)))
        }
        // The walk opener ranks -1 and so sorts at key -10, first of all.
        if (outside.isNotEmpty() || picked.any { it.section == 1 }) {
            picked += Picked(0, -2, ScriptLine(ScriptLine.Kind.FEATURE, walkOpener(car)))
        }
        // Inside or space lines get the hop-inside bridge.
        if (picked.any { it.section in 3..4 }) {
            // Section 2 places the bridge after the outside and drive lines and before the cabin.
            picked += Picked(2, picked.size,
                ScriptLine(ScriptLine.Kind.FEATURE,
                    voice.hopInside(DealerFacts.spokenColor(car.interiorColor), car)))
        }
        // Cap the verified performance lines, keeping the most exciting.
        val perfCap = if (mode == WalkMode.QUICK) 2 else 4
        // Only verified drive lines are capped.
        val perf = picked.filter { it.section == 1 && !car.isUnverified(it.line.text) }
        if (perf.size > perfCap) {
            // Keeps the 2 (QUICK) or 4 highest-scoring texts. The sort is stable, so ties keep
            // pick order.
            val keep = perf.sortedByDescending { excitement(it.line.text) }
                .take(perfCap).map { it.line.text }.toSet()
            // Unverified drive lines are never removed by the cap.
            picked.removeAll { it.section == 1 && it.line.text !in keep
                && !car.isUnverified(it.line.text) }
        }
        // Trim the verified tech lines.
        val tech = picked.filter { it.section == 5 && !car.isUnverified(it.line.text) }
            .map { it.line.text }
        // The keep count passed is 2 on QUICK and 4 otherwise, with excitement as the score.
        val dropTech = ScriptPolish.dropFromTech(tech, if (mode == WalkMode.QUICK) 2 else 4) {
            excitement(it)
        }
        // Removes by text, and only from section 5.
        picked.removeAll { it.section == 5 && it.line.text in dropTech }
        // Package lines get a note on what the package covers.
        val noted = mutableSetOf<String>()
        // Collects the terms that the added package notes now cover.
        val nowCovered = mutableListOf<String>()
        for (i in picked.indices) {
            // Unverified lines get no package note.
            if (car.isUnverified(picked[i].line.text)) continue
            val withNote = ScriptPolish.withPackageNote(picked[i].line.text)
            // A note was added only if the text changed.
            if (withNote != picked[i].line.text) {
                // The covered terms are taken from the original text, before the note is added.
                nowCovered += ScriptPolish.packageCovers(picked[i].line.text)
                noted += withNote
                // Keeps the section and order, so the line's place in the walk does not move.
                picked[i] = Picked(picked[i].section, picked[i].order,
                    picked[i].line.copy(text = withNote))
            }
        }
        // Lines whose content a package note now covers are dropped.
        picked.removeAll { p ->
            p.line.text !in noted &&
            nowCovered.any { p.line.text.lowercase().contains(it) }
        }
        // Bare package names mentioned in another line are dropped; of the
        // rest, only the most exciting are kept.
        picked.removeAll { ScriptPolish.isBarePackage(it.line.text) &&
            picked.any { o -> o !== it &&
                o.line.text.contains(it.line.text.removePrefix("It has the ").removeSuffix(".")) } }
        // Bare package lines that survive the first removal are ranked by excitement.
        val bare = picked.filter { ScriptPolish.isBarePackage(it.line.text) }
            .sortedByDescending { excitement(it.line.text) }
        // Keeps 1 bare package on QUICK and 2 otherwise.
        val bareKeep = bare.take(if (mode == WalkMode.QUICK) 1 else 2)
            .map { it.line.text }.toSet()
        picked.removeAll { ScriptPolish.isBarePackage(it.line.text) &&
            it.line.text !in bareKeep }
        val ordered = picked
            .sortedWith(compareBy<Picked>({ walkKey(it.section, it.line.text).first },
                { walkKey(it.section, it.line.text).second }, { it.order }))
            .toMutableList()
        // The around-the-back beat goes before the first rear outside line.
        val backIdx = ordered.indexOfFirst { it.section == 0 && storyRank(it.line.text, 0) >= 6 }
        // Finds the first outside line ranked 6 or higher (rear lights, exhaust, trunk). The
        // around-the-back beat is inserted just before it.
        if (backIdx >= 0) {
            val at = backIdx
            ordered.add(at, Picked(0, -3,
                ScriptLine(ScriptLine.Kind.FEATURE, voice.aroundBack(car))))
        }
        // Benefit clauses: a capped number, at least three lines apart.
        var why = 0; var lastWhyAt = -3
        // Benefit clauses are added in walk order.
        val labeled = ordered.mapIndexed { i, p ->
            var t = p.line.text
            // lastWhyAt starts at -3, so index 0 is eligible. After a clause at 0, the next can
            // come no earlier than index 3. The limit is 2 clauses on QUICK and 3 otherwise.
            if (why < (if (mode == WalkMode.QUICK) 2 else 3) &&
                i - lastWhyAt >= 3 && !car.isUnverified(t)) {
                // A null from withBenefit leaves the text unchanged and does not count toward the
                // limit.
                ScriptPolish.withBenefit(t)?.let { t = it; why++; lastWhyAt = i }
            }
            // Each section is kept next to its text so mergeRuns and the final lines can use it.
            p.section to t
        }
        val lines = introLines.toMutableList()
        // The predicate flags unverified and fun-fact texts for mergeRuns.
        val folded = ScriptPolish.mergeRuns(labeled) { car.isUnverified(it) || it.startsWith("Fun fact:") }
        // The stock walk opener is replaced by the voice's own.
        val opener = walkOpener(car)
        val walked = folded.map { it.second }
        val phrased = voice.naturalize(walked).map {
            if (it == opener) voice.walk(car) else it
        }
        // zip pairs each folded entry with its phrased text. needsCheck is judged on the folded
        // text, before phrasing.
        val walkLines = folded.zip(phrased).map { (p, text) ->
            ScriptLine(
                if (p.second.startsWith("Fun fact:")) ScriptLine.Kind.FUN_FACT
                else ScriptLine.Kind.FEATURE, text,
                section = p.first,
                needsCheck = car.isUnverified(p.second)
            ) }
        // Unverified lines stay in place unless they mention one of these;
        // those move to the end, switched off.
        val junk = listOf("bench seat", "rear a/c", "airbag", "keyless",
            "bluetooth", "satellite radio", "push start", "push-button start",
            "rain-sensing", "rain sensing")
        // Unverified lines that mention none of the junk words keep their place in the walk.
        val earned = walkLines.withIndex().filter {
            it.value.needsCheck && junk.none { w -> w in it.value.text.lowercase() }
        }.map { it.index }.toSet()
        // Verified and kept unverified lines, in walk order.
        lines += walkLines.filterIndexed { i, l ->
            !l.needsCheck || i in earned }
        // The remaining unverified lines go after the walk with isIncluded set to false.
        lines += walkLines.filterIndexed { i, l ->
            l.needsCheck && i !in earned }.map { it.copy(isIncluded = false) }
        // The closer's line always ends the script.
        lines += ScriptLine(ScriptLine.Kind.CLOSING, closer.lineFor(car))
        return WalkaroundScript(lines)
    }

    /** A short key naming what a line talks about. */
    @Throws(IOException::class)
    fun topic(line: String, car: Vehicle): String {
        // Returns the key of the first topic whose words the line contains. Lines with no topic
        // get a key made of their own letters and digits.
        val l = line.lowercase()
        val ext = car.exteriorColor.lowercase()
        val inside = car.interiorColor.lowercase()
        if (l.startsWith("fun fact:")) {
            // Splits on non-digits and keeps four-digit runs that begin with 19 or 20. "Fun fact:
            // it debuted in 1964." gives "factyear:1964", so two facts about the same year share a
            // key.
            val years = Regex("[^0-9]+").split(l)
                .filter { it.length == 4 && (it.startsWith("19") || it.startsWith("20")) }
            return years.firstOrNull()?.let { "factyear:$it" } ?: "fact:$l"
        }
        return when {
            // The exterior colour is checked first. Any line that names that colour keys as paint,
            // whatever else it says.
            ext.isNotEmpty() && ext in l -> "paint"
            l.startsWith("let's hop inside") -> "hopin"
            (inside.isNotEmpty() && inside in l) || "stitching" in l ||
                l.startsWith("the seats are") || "upholster" in l -> "cabin"
            "headroom" in l || "legroom" in l || "shoulder room" in l -> "space"
            "third row" in l || l.startsWith("it seats ") ||
                ("seats " in l && "comfortabl" in l) || "room for" in l -> "seating"
            "under the hood" in l || "-liter" in l || "cylinder" in l -> "engine"
            "horsepower" in l || " hp" in l -> "power"
            "all-wheel steering" in l || "rear-wheel steering" in l -> "steer"
            "massag" in l -> "massage"
            "all-wheel" in l || "rear-wheel" in l || "front-wheel" in l ||
                "xdrive" in l || "quattro" in l || "4matic" in l -> "drivetrain"
            "wheels" in l || "-inch wheel" in l -> "wheels"
            "heated" in l && "seat" in l -> "heatedseats"
            "ventilat" in l -> "ventseats"
            "roof" in l -> "roof"
            "sound" in l || "audio" in l || "speaker" in l || "harman" in l ||
                "bowers" in l || "burmester" in l -> "audio"
            "miles on it" in l || ("only" in l && "miles" in l) -> "miles"
            "certified" in l || "porsche approved" in l || "cpo" in l -> "cpo"
            "headlight" in l -> "headlights"
            "adaptive cruise" in l -> "acc"
            "park assist" in l || "parkassist" in l || "parking assist" in l -> "parkassist"
            "blind-spot" in l || "blind spot" in l -> "blindspot"
            "cross-traffic" in l || "cross traffic" in l -> "crosstraffic"
            "lane keep" in l || "lane-keep" in l || "lane change" in l ||
                "lane departure" in l -> "lane"
            "high beam" in l -> "highbeams"
            "carplay" in l -> "carplay"
            "navigation" in l -> "nav"
            "one-owner" in l || "one owner" in l -> "owner"
            "air suspension" in l -> "airsusp"
            "head-up" in l || "heads-up" in l -> "hud"
            "soft-close" in l || "soft close" in l -> "softclose"
            "360" in l || "top-view" in l || "top view" in l || "surround view" in l -> "cam360"
            "zone" in l && "climate" in l -> "climate"
            else -> "text:" + l.filter { it.isLetterOrDigit() }
        }
    }

    /** Whether the car's engine sits behind the driver. */
    fun isEngineInBack(car: Vehicle): Boolean {
        // Make and model are joined with a space and lowercased, so a key that spans both can
        // match.
        val m = "${car.make} ${car.model}".lowercase()
        val keys = listOf("porsche 911", "porsche 718", "cayman", "boxster",
            "corvette", "audi r8", "mclaren", "huracan", "huracán", "lamborghini",
            "ferrari", "acura nsx", "lotus", "alpine a110")
        // front-engined models of otherwise mid-engined makes
        val notMid = ("ferrari" in m &&
            listOf("roma", "purosangue", "812", "12cilindri").any { it in m }) ||
            "urus" in m
        // One key counts only for model years 2020 and later. An unparsable year becomes 0 and so
        // fails the check.
        val oldVette = "corvette" in m && (car.year.toIntOrNull() ?: 0) < 2020
        return keys.any { it in m } && !notMid && !oldVette
    }

    /**
     * Each phrase is one that excitement() scores 10 and that walkKey sends to key 105.
     */
    fun enginePlace(car: Vehicle) =
        if (isEngineInBack(car)) { val s = "${car.make} ${car.model}".lowercase();
            if ("911" in s) "Out back" else "Right behind the seats" } else "Under the hood"

    /** Sort key of a line along the walk: walk position, then story rank. */
    fun walkKey(section: Int, text: String): Pair<Int, Int> = when (section) {
        // Outside lines ranked up to 2 (opener, history, packages, front) get keys -10 to 20.
        // Higher ranks get rank×10+30, so rank 6 gives 90 and comes after the drive walk's keys of
        // 25 to 34.
        0 -> {
            val r = storyRank(text, 0)
            0 to (if (r <= 2) r * 10 else r * 10 + 30)
        }
        1 -> {
            val l = text.lowercase()
            // An engine-placement line gets 105, after the highest outside key of 100, so it is
            // spoken after the rear of the car.
            if ("out back is" in l || "behind the seats" in l || "mid-engine" in l) 0 to 105
            else 0 to (storyRank(text, 1) + 25)
        }
        else -> walkOrder(section) to storyRank(text, section)
    }

    /** Walk position of a section: the safety walk comes before the space walk. */
    fun walkOrder(section: Int): Int = when (section) { 4 -> 5; 5 -> 4; else -> section }

    /**
     * A missing or non-numeric Miles spec counts as 0 and gives the short opener. Example: "12000"
     * gives the longer line.
     */
    fun walkOpener(car: Vehicle): String {
        val m = car.specs["Miles"]?.toIntOrNull() ?: 0
        return if (m >= 1000) "Let's take a quick walk around it, " +
            "and I'll show you why this one's a great find."
        else "Let's take a quick walk around it."
    }

    /**
     * Makes are matched on the lowercased name, and unlisted makes get the generic line.
     */
    fun frontOpener(car: Vehicle): String = when (car.make.lowercase()) {
        "mercedes", "mercedes-benz" -> "Up front, the three-pointed star sits right in the grille."
        "porsche" -> "Look at that front end. Those headlights are pure Porsche."
        "bmw" -> "Up front, you've got BMW's signature kidney grille."
        "audi" -> "Up front, Audi's Singleframe grille with the four rings."
        "mini" -> "Up front, the classic round MINI headlights."
        "lexus" -> "Up front, Lexus's signature spindle grille."
        "volvo" -> "Up front, Volvo's Thor's Hammer headlights."
        else -> "Let's start up front."
    }

    /**
     * Position of a line within its walk, from the words it contains:
     * outside runs front to back, the drive walk from engine to economy,
     * the cabin from the door to the roof, the space walk from rear seats
     * to cargo, and the tech walk from driving assists to cameras.
     */
    fun storyRank(line: String, section: Int): Int {
        // Returns a small rank within a section, from the first keyword group the line contains.
        // Lower ranks are spoken earlier.
        val l = line.lowercase()
        fun has(vararg w: String): Boolean = w.any { l.contains(it) }
        return when (section) {
            0 -> when {
                // The walk opener ranks -1, ahead of everything else outside.
                l.startsWith("let's take a quick walk") -> -1    // the walkaround's opening line
                // Checked before the history group, so a line naming a badge or the exhaust tips
                // is always placed at the back.
                has("badge", "tailpipe", "exhaust tips") -> 6
                // History and condition lines come first. "brand-new tires" hits "new tires" here
                // and ranks 0, not 4.
                has("miles", "certified", "one-owner", "one owner",
                    "carfax", "warranty", "service records", "non-smoker",
                    "new tires") -> 0
                has("package", "design", "edition", "black optic", "night") -> 1
                has("headlight", "grille", "front-axle", "nose lift",
                    "axle lift", "laser", "matrix", "air flaps",
                    "up front") -> 2
                has("caliper", "brake") -> 3
                has("wheel", "rides on", "tire") -> 4
                has("door handle", "mirror", "running board",
                    "roof rail") -> 5
                // Rank 6 and up marks the rear of the car, which triggers the around-the-back
                // beat.
                has("taillight", "tail light", "light bar", "across the back",
                    "exhaust", "spoiler", "tailpipe", "diffuser",
                    "around back") -> 6
                has("liftgate", "tailgate", "trunk", "tow", "hitch", "trailer") -> 7
                else -> 4
            }
            // Records and claims ("first", "only") lead the drive walk. Unknown drive lines rank
            // 7.
            1 -> when {
                has("first", "only", "most powerful",
                    "fastest") -> 0
                has("-liter", "cylinder", "flat-six", "inline-six", "v8", "v6",
                    "out back is", "under the hood", "behind the seats") -> 1
                has("horsepower", "lb-ft", " hp") -> 2
                has("0 to 60", "zero to sixty", "top speed", "tops out", "mph") -> 3
                has("turbo", "hybrid", "electric", "battery", "charge", "range") -> 4
                has("transmission", "pdk", "gearbox", "-speed") -> 5
                has("all-wheel", "rear-wheel", "four-wheel", "awd", "quattro",
                    "xdrive", "4matic", "4motion") -> 6
                has("steering", "suspension", "chrono", "drive mode") -> 7
                has("brake") -> 8
                has("mpg", "miles per gallon", "window sticker") -> 9
                else -> 7
            }
            // The cabin runs from the door to the roof. Unknown lines rank 9, with audio.
            3 -> when {
                has("door", "sill", "soft-close", "soft close") -> 0
                has("leather", "nappa", "mb-tex", "leatherette", "upholster",
                    "stitching") -> 1
                // Counts front seats only; rear-seat wording falls through to later checks.
                has("seat") && !has("rear seat", "back seat", "third row",
                    "second row") -> 2
                has("steering wheel", "paddle", "start button",
                    "heated wheel") -> 3
                has("gauge", "cockpit", "instrument", "head-up",
                    "heads-up") -> 4
                has("screen", "display", "touchscreen", "infotainment", "mbux",
                    "idrive", "mmi") -> 5
                has("carplay", "android", "navigation", "wi-fi",
                    "voice") -> 6
                has("wireless charg", "console", "cupholder",
                    "phone") -> 7
                has("climate", "zone", "air quality", "fragrance") -> 8
                has("sound", "speaker", "audio", "burmester", "harman", "bang",
                    "bose", "bowers", "meridian",
                    "revel") -> 9
                has("ambient", "lighting") -> 10
                has("roof", "panoram", "sky lounge") -> 11
                else -> 9
            }
            // Unknown space lines rank 1, between rear seating and cargo.
            4 -> when {
                has("rear seat", "back seat", "second row", "legroom",
                    "headroom", "shoulder") -> 0
                has("third row", "three rows", "room for") -> 1
                has("cargo", "trunk", "liftgate", "tailgate", "bed",
                    "payload") -> 2
                else -> 1
            }
            // Unknown tech lines rank 3, in the middle of the assists.
            5 -> when {
                has("adaptive cruise", "distronic", "pilot", "super cruise",
                    "bluecruise", "lane center", "highway") -> 0
                has("collision", "emergency braking", "pedestrian",
                    "brake support") -> 1
                has("lane") -> 2
                has("high beam", "headlight", "night vision") -> 3
                has("blind") -> 4
                has("cross-traffic", "cross traffic", "rear automatic",
                    "behind you") -> 5
                has("camera", "360", "park") -> 6
                else -> 3
            }
            else -> 0
        }
    }

    // Fillers (specs/branding) that shouldn't take a slot when there are
    // enough real lines to fill the cut.
    fun isFiller(line: String): Boolean {
        // Matches on the lowercased line.
        val l = line.lowercase()
        // "Great combo" lines count as filler.
        if (l.endsWith("is a great combo.")) return true
        if (l.endsWith(" standard.")) return true
        // A short "It's a ..." line such as "It's a sedan." (13 characters) is filler. Longer ones
        // are not.
        return l.startsWith("this is the ") ||
            "stock number" in l ||
            "-door," in l ||
            l.startsWith("look at the stitching") ||
            l.startsWith("engine details:") ||
            l.endsWith("version.") ||
            // a short "It's a ..." line only names the body style
            (l.startsWith("it's a ") && l.length < 22) ||
            // plain LED lights without any lighting tech
            ("led" in l && ("headlight" in l || "taillight" in l) &&
                listOf("matrix", "laser", "adaptive", "digital",
                    "pixel", "turn with", "shape", "around back").none { it in l })
    }

    /**
     * section drives walk placement. order breaks ties: the pick index, negative for openers and
     * the around-back beat, or 900 and up for rear-walk lines.
     */
    class Picked(val section: Int, val order: Int, val line: ScriptLine)
}
