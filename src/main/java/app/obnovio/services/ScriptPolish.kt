package app.obnovio.services

import app.obnovio.model.Vehicle

/**
 * Finishing passes over script lines: [dropFromTech] / [tease] curate the tech section,
 * [tidyDrive] / [engineLine] normalize the drive section, and the rest smooth out
 * package notes, feature wording and material names.
 */
object ScriptPolish {

    class PackageNote(
        val keys: List<String>,
        val note: String,
        /** Other feature-line mentions this package makes redundant ("cameras all around" for parking assistance) */
        val covers: List<String> = emptyList()
    )

    /**
     * Matched as substrings of the lowercased line.
     */
    private val BOILERPLATE = listOf(
        "garage door opener", "built-in navigation", "dynamic brake support",
        "forward collision warning", "automatic high beams", "lane departure warning lets",
        "parking sensors make"
    )

    /**
     * Lookup takes the first entry whose key appears in the line, so "m sport package pro" has to
     * stay above "m sport package", which is a substring of it.
     */
    private val PACKAGE_NOTES = listOf(
        PackageNote(listOf("m sport package pro", "m sport professional"), "which blacks out the trim and adds the M Sport brakes", listOf("m sport brake")),
        PackageNote(listOf("m sport package"), "which gives it the sportier bumpers, wheels and steering wheel"),
        PackageNote(listOf("m carbon exterior", "carbon exterior package"), "which adds real carbon fiber on the mirrors and the rear"),
        PackageNote(listOf("driving assistance professional", "driver assistance package"), "which adds adaptive cruise that steers and brakes with traffic", listOf("adaptive cruise")),
        PackageNote(listOf("parking assistance package"), "which adds surround-view cameras and can steer it into a spot", listOf("cameras all around", "surround-view", "surround view", "steer it into", "park itself")),
        PackageNote(listOf("sport chrono"), "which adds the drive-mode dial on the steering wheel and the stopwatch on the dash"),
        PackageNote(listOf("sportdesign package", "sport design package"), "which gives it more aggressive front and rear bumpers"),
        PackageNote(listOf("amg line"), "which adds AMG bumpers, wheels and a sport steering wheel"),
        PackageNote(listOf("night package", "black optic"), "which swaps the chrome for gloss black")
    )

    /**
     * Make a make readable: "MERCEDES-BENZ" -> "Mercedes-Benz", "CHEVROLET" -> "Chevrolet",
     * while "BMW", "GMC" and "MINI" stay as they are. Mixed-case input passes through untouched.
     */
    fun niceMake(make: String): String {
        val m = make.trim()
        // The set check is case-insensitive but returns the input unchanged, so "Bmw" stays "Bmw".
        if (m.isEmpty() || m.uppercase() in setOf("BMW", "GMC", "MINI")) return m
        return if (m == m.uppercase()) capitalizedWords(m) else m
    }

    /** The dealer's own year, make, model and trim title; Maybach and AMG lead the Mercedes make. Null when the feed has no model. */
    fun dealerTitle(car: Vehicle, casual: Boolean = false, omitTrim: Boolean = false): String? {
        var model = car.specs["DealerModel"].orEmpty().trim()
        if (model.isEmpty()) return null
        var make = niceMake(car.make)
        // A "base" trim, or one the model name already contains, adds nothing
        var trim = car.specs["DealerTrim"].orEmpty().trim().let {
            // The containment test ignores case: a trim "amg" under model "AMG GT" is dropped.
            if (it.isEmpty() || it.equals("base", true) || model.lowercase().contains(it.lowercase())
            ) ""
            else it
        }
        // Order matters. Maybach comes off before the "-Class" test, and AMG is checked after it,
        // so a "C-Class" model with trim "AMG C 63" ends up as make "Mercedes-AMG", model "C 63".
        if (make.lowercase().contains("mercedes")) {
            // A leading "Maybach " moves into the make
            if (model.startsWith("Maybach ")) {
                make = "Mercedes-Maybach"
                model = model.removePrefix("Maybach ")
            }
            // A "-Class" model gives way to the trim's fuller name
            if (model.endsWith("-Class") && trim.isNotEmpty()) {
                model = trim
                trim = ""
            }
            if (model.startsWith("AMG ")) {
                make = "Mercedes-AMG"
                model = model.removePrefix("AMG ")
            }
        }
        // Applied after the Mercedes handling, so a trim that already replaced a "-Class" model
        // stays in the title.
        if (omitTrim) trim = ""
        // Casual drops the year and make, keeping only an AMG or Maybach lead in front of the model
        if (casual) {
            val lead = when (make) {
                "Mercedes-AMG" -> "AMG "
                "Mercedes-Maybach" -> "Maybach "
                else -> ""
            }
            return listOf("$lead$model", trim).filter(String::isNotEmpty).joinToString(" ")
        }
        return listOf(car.year, make, model, trim).filter(String::isNotEmpty).joinToString(" ")
    }

    /** Color and name for the intro sentence; outside the polished voice, a car under 1,000 miles gets the casual title and a plainer color */
    fun introName(car: Vehicle, voice: ScriptVoice): String {
        var color = DealerFacts.spokenColor(car.exteriorColor)
        // Missing or non-numeric mileage counts as under 1,000, so such cars take the relaxed
        // path.
        val used = car.specs["Miles"].orEmpty().toIntOrNull()?.let { it >= 1000 } ?: false
        val relaxed = voice != ScriptVoice.POLISHED && !used
        val title = if (relaxed) {
            dealerTitle(car, casual = true)
                ?: listOf(car.displayModel, car.displayTrim).filter(String::isNotEmpty).joinToString(" ").ifEmpty { null }
        } else null
        if (relaxed) color = casualColor(color)
        // With no relaxed title, the feed title is used, or "car" when that is empty.
        val name = title ?: car.title.ifEmpty { "car" }
        return if (color.isEmpty()) name else "$color $name"
    }

    /** Strips special-paint prefixes and finish words ("Metallic", "Pearl") from a color; keeps the original when nothing is left */
    fun casualColor(color: String): String {
        var c = color
        // "Pearlcoat" is removed before "Pearl" so no stray "coat" is left, and "BMW Individual "
        // before "Individual ".
        for (w in listOf("MANUFAKTUR ", "Manufaktur ", "BMW Individual ", "Individual ", " Metallic", " Pearlcoat", " Pearl", " Tricoat", " Tintcoat", " Clearcoat", " Mica")) {
            c = c.replace(w, "")
        }
        // "Black Metallic" becomes "Black"; a color that would strip to nothing is returned as
        // given.
        return c.trim().ifEmpty { color }
    }

    fun isEV(car: Vehicle): Boolean {
        val p = car.specs["D_Powertrain"].orEmpty()
        // A dealer powertrain code settles it even when the electrification text says otherwise.
        if (p.isNotEmpty()) return p == "bev"
        return car.electrification.uppercase().contains("BEV") ||
            (car.fuelType.lowercase().contains("electric") && (car.engineCylinders.toIntOrNull() ?: 0) == 0)
    }

    private fun awdName(car: Vehicle): String {
        val blob = "${car.specs["D_Drive"].orEmpty()} ${car.specs["DealerTrim"].orEmpty()} ${car.specs["DealerModel"].orEmpty()}".lowercase()
        return when {
            "quattro" in blob -> "quattro all-wheel drive"
            "xdrive" in blob -> "xDrive all-wheel drive"
            "4matic" in blob -> "4MATIC all-wheel drive"
            else -> "all-wheel drive"
        }
    }

    // True when the drivetrain or the dealer's drive field names an all- or four-wheel system
    private fun isAWD(car: Vehicle): Boolean = listOf(
        "all-wheel", "all wheel", "awd", "4wd", "4x4", "4matic", "xdrive", "quattro", "four-wheel"
    ).any { it in "${car.drivetrain} ${car.specs["D_Drive"].orEmpty()}".lowercase() }

    /**
     * One drive-section engine sentence. A long feature line that already names horsepower wins;
     * electric cars get an electric line; otherwise the sentence is built from displacement, turbo,
     * cylinder layout and hybrid type, with horsepower and torque when known. Empty when the layout
     * is unknown.
     */
    fun engineLine(car: Vehicle): String {
        car.features.firstOrNull { it.contains(" horsepower") && it.endsWith(".") && it.length > 40 }?.let { return it }
        val s = car.specs
        val hp = car.horsepower
        if (isEV(car)) {
            val steers = buildList {
                if (hp.isNotEmpty()) add("$hp horsepower")
                if (isAWD(car)) add(awdName(car))
            }
            return if (steers.isEmpty()) "It's fully electric, so no more gas stations."
            else "It's fully electric, with ${steers.joinToString(" and ")}."
        }
        val cyl = car.engineCylinders.toIntOrNull() ?: 0
        // The dealer's layout code first (v8, w12, i6, h4), then NHTSA's configuration text
        var config = when {
            s["D_Config"].orEmpty().startsWith("v") || s["D_Config"].orEmpty().startsWith("w") ->
                s["D_Config"].orEmpty().uppercase()
            // Must precede the general "i" branch, which would say "six-cylinder".
            s["D_Config"] == "i6" -> "inline-six"
            s["D_Config"].orEmpty().startsWith("i") ->
                (NAMES[s["D_Config"]!!.drop(1).toIntOrNull() ?: 0] ?: s["D_Config"]!!.drop(1)) + "-cylinder"
            // Flat = horizontally opposed
            s["D_Config"].orEmpty().startsWith("h") -> "flat-${NAMES[s["D_Config"]!!.drop(1).toIntOrNull() ?: 0] ?: s["D_Config"]!!.drop(1)}"
            s["EngineConfiguration"].orEmpty().lowercase().contains("v-shaped") && cyl > 0 -> "V$cyl"
            s["EngineConfiguration"].orEmpty().lowercase().contains("horizontally") && cyl > 0 -> "flat-${NAMES[cyl] ?: cyl}"
            // "in-line" and "inline" both count
            (s["EngineConfiguration"].orEmpty().lowercase().contains("in-line") ||
                s["EngineConfiguration"].orEmpty().lowercase().contains("inline")) && cyl == 6 -> "inline-six"
            cyl > 0 -> "${NAMES[cyl] ?: cyl}-cylinder"
            else -> ""
        }
        if (config.isEmpty()) return ""
        // Digits in the layout win ("V8" gives 8, "W12" gives 12); spelled-out layouts such as
        // "flat-six" fall back to the parsed cylinder count.
        val count = Regex("""\d+""").find(config)?.value?.toIntOrNull() ?: cyl
        val liters = (s["D_Liters"].orEmpty().ifEmpty { car.displacementL }.toDoubleOrNull() ?: 0.0).let { raw ->
            // A displacement too small for the cylinder count, or 9 liters and up, is not spoken
            val floor = when {
                count >= 12 -> 5.0
                count >= 10 -> 4.5
                count >= 8 -> 3.5
                count >= 6 -> 2.0
                else -> 0.8
            }
            // A V8 reported at 3.0 liters says nothing, while 4.4 is spoken as "4.4"; a missing or
            // unparsable displacement is 0.0 and is never spoken.
            if (raw >= floor && raw < 9.0) "%.1f".format(raw) else ""
        }
        val turbo = s["D_Turbo"].orEmpty().ifEmpty { if (car.turbo.lowercase().startsWith("y")) "turbo" else "" }
        // Without a displacement in front of it, "turbo" reads as "turbocharged"
        val shapeout = if (liters.isEmpty() && turbo == "turbo") "turbocharged" else turbo
        // The dealer's powertrain code first, else the electrification text
        val powertrain = s["D_Powertrain"].orEmpty().ifEmpty {
            // "phev" and "mhev" are checked before "hev" because "hev" is a substring of both.
            when {
                car.electrification.lowercase().let { it.contains("phev") || it.contains("plug") } -> "phev"
                car.electrification.lowercase().let { it.contains("mhev") || it.contains("mild") } -> "mhev"
                car.electrification.lowercase().let { it.contains("hev") || it.contains("hybrid") } -> "hev"
                else -> ""
            }
        }
        // A mild hybrid adds no word.
        val hybrid = when (powertrain) { "phev" -> " plug-in hybrid"; "hev" -> " hybrid"; else -> "" }
        val core = listOf(if (liters.isEmpty()) "" else "$liters-liter", shapeout, config).filter(String::isNotEmpty).joinToString(" ") + hybrid
        // Article by the first character; a leading "8" is spoken "eight"
        val article = if (core.first().lowercaseChar() in "aeiou8") "an" else "a"
        // B_Torque first, else D_Torque; digits only
        val torque = s["B_Torque"].orEmpty().ifEmpty { s["D_Torque"].orEmpty() }.filter(Char::isDigit)
        var line = "${ScriptBuilder.enginePlace(car)} is $article $core"
        if (hp.isNotEmpty()) {
            line += " making $hp horsepower"
            // Torque is spoken only together with horsepower.
            if (torque.isNotEmpty()) line += " and $torque lb-ft of torque"
        }
        return "$line."
    }

    // Generic drive lines that an engine sentence supersedes
    private fun tidyDriveGeneric(l: String) = l.startsWith("under the hood is") || l.startsWith("out back is") ||
        l.startsWith("right behind the seats is") ||
        Regex("""^it makes \d+ horsepower\.$""").matches(l) ||
        l.startsWith("it's turbocharged") || Regex("""^it puts down [\d,]+ lb-ft of torque\.$""").matches(l)

    /**
     * Tidies the drive section [lines]:
     *  - one engine sentence leads, unless a line already states the engine and its horsepower;
     *  - generic engine lines and drive lines the engine sentence already covers are dropped;
     *  - zero-to-sixty stays only at 6.9 seconds or quicker, top speed only at 150 or more
     *    (the highest figure with the M Driver's Package), weight balance only near 50/50.
     */
    fun tidyDrive(car: Vehicle, lines: List<String>): List<String> {
        // Only a specific engine line counts: it names horsepower plus a "-liter" size, or the car
        // is electric. Generic lines never count.
        val written = lines.any {
            val l = it.lowercase()
            !tidyDriveGeneric(l) && "horsepower" in l && ("-liter" in l || isEV(car))
        }
        val engine = if (written) {
            // When such a line exists, an electric car still gets the stock electric opener, and
            // other cars get no engine sentence.
            if (isEV(car)) "It's fully electric, so no more gas stations." else ""
        } else engineLine(car)
        val fast = car.features.any { f ->
            val l = f.lowercase(); "m driver" in l || "increased top speed" in l
        }
        val out = ArrayList<String>()
        if (engine.isNotEmpty()) out += engine
        for (line in lines) {
            val l = line.lowercase()
            // Lines the engine sentence already says are dropped
            if (tidyDriveGeneric(l) && (engine.isNotEmpty() || written) ||
                l.startsWith("it's fully electric, so no more gas stations") && engine.isNotEmpty() ||
                l.startsWith("all-wheel drive, so") && engine.contains("all-wheel drive") ||
                l.startsWith("it's a plug-in hybrid") && engine.contains("plug-in hybrid")) continue
            if (l.startsWith("zero to sixty in ")) {
                // Only truly quick cars keep the stopwatch line
                val secs = Regex("""[\d.]+""").find(l)?.value?.toDoubleOrNull() ?: 99.0
                if (secs <= 6.9) out += "It'll do zero to sixty in ${Regex("""[\d.]+""").find(l)?.value} seconds."
                continue
            }
            if (l.startsWith("top speed is ")) {
                // With the M Driver's or increased-top-speed feature, the highest two- or
                // three-digit figure wins ("155, or 174 with the package" gives 174); otherwise
                // the first one does.
                val nums = Regex("""\d{2,3}""").findAll(l).map { it.value.toInt() }.toList()
                val top = if (fast) nums.maxOrNull() ?: 0 else nums.firstOrNull() ?: 0
                val pkg = car.features.firstOrNull { "m driver" in it.lowercase() }?.let { "M Driver's Package" }
                // "op speed is" matches both "Top" and "top", so only one top-speed line survives.
                if (top >= 150 && out.none { "op speed is" in it }) {
                    out += if (fast && pkg != null) "With the $pkg, top speed is $top miles an hour."
                    else "Top speed is $top miles an hour."
                }
                continue
            }
            if (l.startsWith("weight balance is ")) {
                val front = Regex("""[\d.]+""").find(l)?.value?.toDoubleOrNull() ?: 0.0
                // A front share from 48.5 to 51.5 qualifies.
                if (Math.abs(front - 50.0) <= 1.5) out += "The weight is split almost 50/50 front to rear, so it handles beautifully."
                continue
            }
            // Exact repeats are dropped, including a line identical to the engine sentence.
            if (line !in out) out += line
        }
        return out
    }

    /**
     * Chains up to three short plain "It has ..." lines of one section into one sentence
     * ("It has a power sunroof, power folding mirrors and a power liftgate."). Lines [keepApart]
     * flags stay on their own.
     */
    fun mergeRuns(
        lines: List<Pair<Int, String>>,
        keepApart: (String) -> Boolean
    ): List<Pair<Int, String>> {
        fun mergeable(text: String): String? {
            if (!text.startsWith("It has ") || !text.endsWith(".")) return null
            val core = text.substring(7, text.length - 1)
            val lower = core.lowercase()
            return core.takeIf {
                // The limits keep each item a plain noun phrase, so the joined sentence reads as a
                // simple list.
                it.length <= 46 && ", " !in it && " so " !in it && " and " !in it && ". " !in it && "package" !in lower
            }
        }
        val out = ArrayList<Pair<Int, String>>()
        var i = 0
        while (i < lines.size) {
            val section = lines[i].first
            val core = if (keepApart(lines[i].second)) null else mergeable(lines[i].second)
            if (core == null) {
                out += lines[i]; i++; continue
            }
            val run = mutableListOf(core)
            var j = i + 1
            // Runs never cross sections and never exceed three items.
            while (j < lines.size && run.size < 3 && lines[j].first == section &&
                !keepApart(lines[j].second)
            ) {
                // The first unmergeable line ends the run; the outer loop picks it up next, since
                // j still points at it.
                run += mergeable(lines[j].second) ?: break
                j++
            }
            // A run of three that would leave exactly one mergeable line behind gives up its last item to pair with it
            if (run.size == 3 && j < lines.size && lines[j].first == section &&
                !keepApart(lines[j].second) && mergeable(lines[j].second) != null &&
                !(j + 1 < lines.size && lines[j + 1].first == section &&
                    !keepApart(lines[j + 1].second) && mergeable(lines[j + 1].second) != null)
            ) {
                // With four mergeable lines A, B, C, D in a row, the run A, B, C would strand D,
                // so C goes back and j points at it again: the output is "A and B" then "C and D".
                run.removeAt(2); j -= 1
            }
            // A run of one keeps the original line text.
            val merged = if (run.size == 1) lines[i].second
            else "It has " + run.dropLast(1).joinToString(", ") + " and ${run.last()}."
            out += section to merged
            i = j
        }
        return out
    }

    fun isBoilerplate(line: String): Boolean =
        BOILERPLATE.any { it in line.lowercase() }

    /** Tech lines to drop: parking umbrellas that camera lines cover, boilerplate when enough else remains, and the least exciting lines beyond [cap] */
    fun dropFromTech(
        lines: List<String>,
        cap: Int,
        excitement: (String) -> Int
    ): Set<String> {
        val drop = mutableSetOf<String>()
        val low = lines.map { it.lowercase() }
        val hasCams = low.any { "cameras all around" in it || "360" in it || "surround view" in it || "top view" in it }
        val hasSteer = low.any { "steer it into" in it || "park it for you" in it || "park itself" in it }
        // Umbrella consolidation: specific parking lines beat the general umbrella
        for (line in lines) {
            val l = line.lowercase()
            if (l.startsWith("parking sensors make")) {
                // Sensor umbrellas also yield to a separate "park assist" line.
                if (hasCams || hasSteer) drop += line
                else if (low.any { "park assist" in it }) drop += line
            }
            if (l.startsWith("park assist helps") && (hasCams || hasSteer)) drop += line
        }
        // Boilerplate goes once at least two other lines remain
        if (lines.count { it !in drop && !isBoilerplate(it) } >= 2) drop += lines.filter(::isBoilerplate)
        // Beyond [cap], keep the most exciting lines, earlier ones first on ties
        val left = lines.filter { it !in drop }
        if (left.size > cap) {
            // Sorting is stable by original index, so equally exciting lines keep the earliest
            // ones.
            val keep = left.withIndex()
                .sortedWith(compareByDescending<IndexedValue<String>> { excitement(it.value) }.thenBy { it.index })
                .take(cap).map { it.value }.toSet()
            drop += left.filter { it !in keep }
        }
        return drop
    }

    private fun packageNote(line: String): PackageNote? {
        if (!isBarePackage(line)) return null
        val l = line.lowercase()
        return PACKAGE_NOTES.firstOrNull { keys -> keys.keys.any { it in l } }
    }

    /** Adds what a known bare package brings to its line */
    fun withPackageNote(line: String): String {
        // isBarePackage guarantees the trailing period that dropLast removes.
        packageNote(line)?.let { return line.dropLast(1) + ", ${it.note}." }
        return line
    }

    /** Lowercased mentions a bare package line already covers, so separate lines saying the same can go */
    fun packageCovers(line: String): List<String> =
        packageNote(line)?.covers.orEmpty()

    /** How strong a line is as the script's hook, from 0 to 100 */
    fun hookScore(line: String): Int {
        val l = line.lowercase()
        if (l.startsWith("fun fact") || l.startsWith("let's ")) return 0
        // Firsts and one-of-a-kind claims beat any spec
        if (Regex("""\bfirst\b.*\bever\b""").containsMatchIn(l) ||
            "the only " in l || "only comes with" in l || "most powerful" in l || "hand-built" in l
        ) return 100
        // Accepts both "0 to 60" and "zero to sixty", with "in" or "takes".
        val zt = Regex("""(?:0 to 60|zero to sixty) (?:in|takes) (\d+(?:\.\d+)?)""").find(l)
            ?.groupValues?.get(1)?.toDoubleOrNull()
        // Checks run from strongest to weakest, so 4.5 seconds scores 75 unless the line also
        // reaches 90 on horsepower.
        if (zt != null && zt <= 4.0) return 95
        // Only three- or four-digit horsepower figures count.
        val hp = Regex("""(\d{3,4}) horsepower""").find(l)?.groupValues?.get(1)?.toIntOrNull() ?: 0
        if (hp >= 500) return 90
        if ("on electricity alone" in l || "range on a charge" in l) return 80
        if (zt != null && zt <= 5.0) return 75
        if (hp >= 400) return 72
        if (listOf("massag", "night vision", "ceramic", "rear-axle steering", "sky lounge").any { it in l }) return 70
        return 0
    }

    private val BENEFITS = listOf(
        listOf("heated steering wheel") to "which is the first thing you'll reach for on a cold morning",
        listOf("panoramic") to "so the whole cabin feels open and bright",
        listOf("moonroof", "sunroof") to "so you can let some light and air in",
        listOf("wireless charging", "wireless phone charging", "charging pad") to "so you just set your phone down and go",
        listOf("head-up display") to "so your speed and directions sit right in your line of sight",
        listOf("power liftgate", "power tailgate", "power trunk") to "so it opens with one button when your hands are full",
        listOf("third row", "third-row") to "so there's room for the whole crew",
        listOf("harman kardon", "bose", "burmester", "bang & olufsen", "bowers & wilkins", "meridian", "mark levinson") to "which sounds incredible",
        listOf("adaptive cruise") to "so it keeps its distance from the car ahead on its own",
        listOf("heated rear seats", "heated back seats") to "so the back seat stays warm too",
        listOf("apple carplay") to "so your phone's apps are right there on the screen",
        listOf("air suspension") to "so it rides smooth over rough roads"
    )

    /** Short plain features name a thing and leave the buyer to supply the point; one clause of
     *  consequence closes the gap. Null for complex or already-explained lines. */
    fun withBenefit(line: String): String? {
        if (!line.startsWith("It has ") || !line.endsWith(".")) return null
        val core = line.substring(7, line.length - 1)
        val lower = core.lowercase()
        // This allows up to 60 characters, longer than the 46 that mergeRuns accepts.
        if (core.length > 60 || ", " in core || " so " in lower || " which " in lower ||
            ". " in core || "package" in lower) return null
        // The first matching entry wins, so "panoramic" sits above "sunroof" and a panoramic
        // sunroof gets the open-cabin clause.
        val why = BENEFITS.firstOrNull { (keys, _) -> keys.any { it in lower } }?.second ?: return null
        return "It has $core, $why."
    }

    /** A line that only names a package: "It has the ... package." with no comma */
    fun isBarePackage(line: String): Boolean =
        "package" in line.lowercase() &&
            Regex("""^It has the [^,]{3,48}\.$""").matches(line)

    private fun tidyPackagesKey(line: String): String? {
        // The lazy match stops at the first "package"; dropping "front " and all non-alphanumerics
        // lets "the M Sport Package, with ..." and "the M Sport package." share the key
        // "msportpackage".
        val phrase = Regex("""^It has the (.+? package)\b""", RegexOption.IGNORE_CASE)
            .find(line)?.groupValues?.get(1)?.lowercase()
            ?.replace("front ", "")?.filter(Char::isLetterOrDigit)
            ?: return null
        return phrase
    }

    /** One line per package; a later line with ", with" details replaces a bare earlier one */
    fun tidyPackages(features: List<String>): List<String> {
        val seen = mutableMapOf<String, Int>() // package key -> index in out
        val out = ArrayList<String>()
        for (f in features) {
            val key = tidyPackagesKey(f)
            if (key == null) out += f
            else seen[key]?.let { i -> if (", with " in f && ", with " !in out[i]) out[i] = f } ?: run { seen[key] = out.size; out += f }
        }
        return out
    }

    /** Seat lines that open with a material name */
    private val NAMED_MATERIAL = Regex("""^The (?:Nappa leather|Vernasca leather|Merino leather|MB-Tex|SensaTec|leatherette|leather) seats (are|have) """)

    /**
     * $1 carries over "are" or "have" from the match.
     */
    fun withoutMaterial(line: String): String = line.replace(NAMED_MATERIAL, "The seats $1 ")

    /**
     * A teaser for what's coming, picked by keyword from [lines] or by [horsepower];
     * null when nothing stands out.
     */
    fun tease(lines: List<String>, horsepower: Int): String? {
        val all = lines.joinToString(" ").lowercase()
        fun has(vararg w: String) = w.any { it in all }
        // The first match wins: massage beats horsepower, and premium audio brands come before the
        // roof, while Harman Kardon and Bose come after it.
        return when {
            has("massag") -> "Wait until you see what the seats in this one can do."
            horsepower >= 450 -> "Wait until you hear what's under the hood."
            has("range on a charge") -> "Wait until you hear how far this one goes on a charge."
            has("burmester", "bowers & wilkins", "bang & olufsen", "mark levinson", "meridian") -> "Stick around for the sound system in this one."
            has("panoramic", "sky lounge") -> "Wait until you see the roof on this one."
            has("harman kardon", "bose") -> "Stick around for the sound system in this one."
            else -> null
        }
    }

    private val NAMES = mapOf(3 to "three", 4 to "four", 5 to "five", 6 to "six",
        8 to "eight", 10 to "ten", 12 to "twelve")
}
