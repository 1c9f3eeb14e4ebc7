/*
 * Turns one vehicle's fields, spec map and feature strings into spoken sales lines, sorted into
 * titled groups such as the car itself, interior, engine and drive, size, safety, lights,
 * equipment, fun facts, openers and closers. groups() first builds a candidate list for each
 * section, reading specs through small local helpers. It then passes each list to a nested add(),
 * which filters the lines through a ScriptSense.Picker and stores the facts of the kept lines in a
 * shared set. Each later picker receives that set, so the order of the add() calls matters. Groups
 * whose picker keeps nothing are left out of the result.
 */
package app.obnovio.services

import app.obnovio.model.Vehicle
import java.text.NumberFormat
import java.util.Locale

/** Groups script lines into titled sections. */
object LineLibrary {
    /**
     * One titled section of the script. The id is a fixed key such as "drive", the icon is a name
     * string, and lines holds the lines the picker kept, in the order it kept them.
     */
    data class Group(
        val id: String,
        val title: String,
        val icon: String,
        val lines: List<String>,
    )

    /**
     * genieFeatures form the first group, and they also feed the interior and drive filters. The
     * result lists groups in the order add() is called.
     */
    fun groups(car: Vehicle, genieFeatures: List<String> = emptyList()): List<Group> {
        val s = car.specs
        /**
         * A missing spec key reads as "", so every isNotEmpty check below treats an absent value
         * and a blank value alike.
         */
        fun val_(k: String) = s[k].orEmpty()
        /**
         * This is true only when the value begins with "standard" in any case, for example
         * "Standard" or "Standard on AWD". "Optional" gives false.
         */
        fun isStd(k: String) = val_(k).lowercase().startsWith("standard")
        /**
         * Keeps only digits and dots, so "24,500 mi" becomes 24500.0. A value with no digits, or
         * with two dots such as "1.2.3", gives null.
         */
        fun num(k: String) = val_(k).filter { it in "0123456789." }.toDoubleOrNull()
        /**
         * Joins the non-empty parts with spaces. For example, year "2021", an empty make and model
         * "X5" give "2021 X5".
         */
        val carName = listOf(car.year, car.make, car.model).filter { it.isNotEmpty() }.joinToString(" ")
        /**
         * Used by the openers and closers: "the X5", or "it" when there is no model.
         */
        val modelName = if (car.model.isEmpty()) "it" else "the ${car.model}"

        // --- This car ---
        val car_ = mutableListOf<String>()
        /**
         * The intro line needs carName to be non-empty even when a title exists. When a title is
         * present it is used, and carName and trim are not.
         */
        if (carName.isNotEmpty()) {
            val carLine = if (car.title.isNotEmpty()) "This is the ${car.title}." else
                "This is the $carName${if (car.trim.isEmpty()) "" else " ${car.trim}"}."
            car_.add(carLine)
        }
        if (car.exteriorColor.isNotEmpty()) car_.add("It's finished in ${car.exteriorColor}.")
        /**
         * The colour-combo line needs both colours.
         */
        if (car.exteriorColor.isNotEmpty() && car.interiorColor.isNotEmpty())
            car_.add("${car.exteriorColor} over ${car.interiorColor} is a great combo.")
        // History and ownership lines from the features.
        car_ += car.features.filter { f ->
            listOf("owner", "carfax", "service records", "warranty", "non-smoker", "tires")
                .any { f.lowercase().contains(it) }
        }
        if (car.bodyStyle.isNotEmpty()) {
            val b = car.bodyStyle.lowercase()
            // Checks run in order, so "Coupe Convertible" becomes "coupe" and "Sport Utility
            // Vehicle" becomes "SUV". A style that matches nothing is spoken lowercased as given.
            val body = when {
                b.contains("sport utility") -> "SUV"; b.contains("pickup") -> "truck"
                b.contains("coupe") -> "coupe"; b.contains("convertible") || b.contains("cabriolet") -> "convertible"
                b.contains("sedan") -> "sedan"; b.contains("wagon") -> "wagon"
                b.contains("hatchback") -> "hatchback"; b.contains("van") -> "van"; else -> b
            }
            car_.add("It's a $body.")
        }
        /**
         * Series is spoken only when it differs from the trim, which the intro line may already
         * have said.
         */
        if (val_("Series").isNotEmpty() && val_("Series") != car.trim)
            car_.add("It's the ${val_("Series")} version.")
        if (val_("WheelsDesc").isNotEmpty())
            /**
             * " with " gains a comma, so "20-inch wheels with black finish" becomes "Check out
             * these 20-inch wheels, with black finish." The second replace collapses "wheels
             * wheels." when the description already ends in "wheels".
             */
            car_.add("Check out these ${val_("WheelsDesc").replace(" with ", ", with ")}."
                .replace(" wheels wheels.", " wheels."))
        /**
         * Mileage is truncated and grouped US-style, e.g. 24500.0 becomes "24,500". 1,000 to
         * 29,999 miles gets "only", 30,000 to 59,999 gets the plain line, and anything else adds
         * nothing.
         */
        num("Miles")?.takeIf { it > 0 }?.let { mi ->
            val n = NumberFormat.getIntegerInstance(Locale.US).format(mi.toInt())
            when {
                mi < 1000 -> {}
                mi < 30000 -> car_.add("It only has $n miles on it.")
                mi < 60000 -> car_.add("It has $n miles on it.")
                else -> {}
            }
        }
        /**
         * Both branches add the same line: one for "true", "yes" or "1", the other for any value
         * containing "certified".
         */
        val cert = val_("Certified").lowercase()
        when {
            cert == "true" || cert == "yes" || cert == "1" ->
                car_.add("It's Certified Pre-Owned, so it comes with the extra factory warranty.")
            cert.contains("certified") ->
                car_.add("It's Certified Pre-Owned, so it comes with the extra factory warranty.")
        }
        if (car.stockNumber.isNotEmpty()) car_.add("It's stock number ${car.stockNumber} if you want to look it up.")
        /**
         * When a wheels line already exists, from specs or from a feature, the plain size line is
         * skipped. A size must be above 10, e.g. 19.0 becomes "19-inch".
         */
        val named = val_("WheelsDesc").isNotEmpty() || car.features.any { it.startsWith("Check out these ") && it.endsWith(" wheels.") }
        num("WheelSizeFront")?.takeIf { it > 10 && !named }
            ?.let { car_.add("It rides on ${it.toInt()}-inch wheels.") }

        // --- Interior ---
        val color = DealerFacts.spokenColor(car.interiorColor)
        /**
         * inside always starts with this opener, and add() relies on that through inside.first().
         */
        val inside = mutableListOf(if (color.isEmpty()) "Let's hop inside." else
            "Let's hop inside. It's $color in here.")
        if (car.interiorColor.isNotEmpty()) inside.add("Look at the stitching and the details on these seats.")
        if (val_("InteriorMaterial").isNotEmpty())
            inside.add("The seats are ${val_("InteriorMaterial").lowercase()}.")
        if (val_("InteriorTrim").isNotEmpty()) {
            val t = DealerFacts.spokenTrim(val_("InteriorTrim"))
            if (t.isNotEmpty()) inside.add("The dash has $t trim.")
        }
        /**
         * The B_ room values are read as "front / rear". For example, "41.1 / 37.5" becomes "41.1
         * inches up front and 37.5 in back." Text without " / " is left as it is.
         */
        if (val_("B_Headroom").isNotEmpty())
            inside.add("Plenty of headroom: ${val_("B_Headroom").replace(" / ", " inches up front and ")} in back.")
        if (val_("B_Legroom").isNotEmpty())
            inside.add("Legroom is ${val_("B_Legroom").replace(" / ", " inches up front and ")} in back.")
        if (val_("B_ShoulderRoom").isNotEmpty())
            inside.add("Shoulder room is ${val_("B_ShoulderRoom").replace(" / ", " inches up front and ")} in back.")
        if ((car.seatRows.toIntOrNull() ?: 0) >= 3) inside.add("Here's the third row. Room for the whole crew.")
        /**
         * A missing door count counts as 4. A two-door or coupe-like car with 3 or 4 seats gets
         * the small-back-seats line, and with 2 seats gets nothing. Any other car with 5 or more
         * seats, a coupe included, gets the seat-count line.
         */
        car.seats.toIntOrNull()?.let { seats ->
            val coupeish = car.doors.toIntOrNull().let { (it ?: 4) <= 2 } || car.bodyStyle.lowercase()
                .let { listOf("coupe", "convertible", "cabriolet", "roadster").any { k -> it.lowercase().contains(k) } }
            if (coupeish && seats <= 4) {
                if (seats > 2) inside.add("The two small back seats are great for a bag, or a quick trip with the kids.")
            } else if (seats >= 5) inside.add("It seats $seats, with real room in the back.")
        }
        // Cabin specifics carried over from the equipment list.
        val interiorWords = listOf("seat", "heated", "ventilat", "massag", "steering", "roof", "sunroof", "moonroof",
            "sky lounge", "panoram", "sound", "audio", "harman", "bowers", "burmester", "speaker", "display", "screen",
            "ambient", "lighting", "upholster", "leather", "veganza", "sensafin", "merino", "trim", "climate", "zone",
            "console", "wireless", "carplay", "android", "head-up", "head up", "hud", "interior", "cupholder",
            "cargo", "rear seat", "sunshade", "dashboard", "cockpit", "fragrance", "air quality")
        /**
         * Features and genie features that mention a cabin word go here. Items that isPerformance
         * flags are excluded, because they go to the drive list instead.
         */
        inside += (car.features + genieFeatures).filter { f ->
            val fl = f.lowercase()
            interiorWords.any { fl.contains(it) } && !ScriptBuilder.isPerformance(f)
        }.map { FeatureWording.line(it.trim()) }

        // --- Engine & drive ---
        val drive_ = mutableListOf<String>()
        val cyl = car.engineCylinders.toIntOrNull() ?: 0
        /**
         * The car counts as electric when electrification says BEV, or when the fuel is electric
         * with no cylinders. Electric cars get no engine line.
         */
        val isEV = car.electrification.uppercase().contains("BEV") ||
            (car.fuelType.lowercase().contains("electric") && cyl == 0)
        if (!isEV && (car.displacementL.isNotEmpty() || cyl > 0)) {
            val cfg = val_("EngineConfiguration").lowercase()
            // For example, 6 cylinders with "V-Shaped" give "V6" and "Horizontally opposed" gives
            // "flat-6". With no cylinder count the word is empty.
            val engineWord = when {
                cyl > 0 && cfg.contains("v-shaped") -> "V$cyl"
                cyl > 0 && cfg.contains("horizontally") -> "flat-$cyl"
                cyl > 0 -> "$cyl-cylinder"
                else -> ""
            }
            // With displacement "3.0" and an empty engine word, the text "is a 3.0-liter  engine."
            // has its double space collapsed to one.
            drive_.add("${ScriptBuilder.enginePlace(car)} is a ${car.displacementL.ifEmpty { "" }.let { if (it.isEmpty()) "" else "$it-liter " }}$engineWord engine."
                .replace("  ", " "))
        }
        if (car.horsepower.isNotEmpty()) drive_.add("It makes ${car.horsepower} horsepower.")
        val bodyL = car.bodyStyle.lowercase()
        val isCoupeish = listOf("coupe", "convertible", "cabriolet", "roadster").any { bodyL.contains(it) }
        /**
         * Non-numeric horsepower counts as 0. sporty changes the turbo wording and decides whether
         * rear-wheel drive is mentioned.
         */
        val sporty = isCoupeish || (car.horsepower.toIntOrNull() ?: 0) >= 350
        val utility = listOf("van", "pickup", "truck").any { bodyL.contains(it) }
        if (car.turbo.lowercase().startsWith("y")) drive_.add(
            if (sporty) "It's turbocharged, so it really pulls when you get on it."
            else "It's turbocharged, so merging and passing are easy."
        )
        /**
         * Only short engine notes, under 60 characters, are spoken.
         */
        if (val_("OtherEngineInfo").isNotEmpty() && val_("OtherEngineInfo").length < 60)
            drive_.add("Engine details: ${val_("OtherEngineInfo")}.")
        // A features line already says the drive type; do not speak it again.
        val driveLineInFeatures = car.features.any { it.lowercase().contains("wheel drive") && it.endsWith(".") }

        val t = car.transmission.lowercase()
        when {
            // "Automated Manual" and similar names are not called a manual.
            t.contains("manual") && !t.contains("automated") && !t.contains("automatic") ->
                drive_.add("It's a manual, a true driver's car.")
            listOf("pdk", "dual-clutch", "dual clutch", "dct", "dsg", "s tronic").any { t.contains(it) } -> {
                // The name keeps its original case. "an" is used when the name starts with 8, a
                // vowel, 11 or 18, so "8-speed PDK" gives "an 8-speed PDK dual-clutch".
                val shift = car.transmission.trim().let { name ->
                    val article = if (name.firstOrNull()?.let { it.lowercaseChar() in "8aeiou" } == true
                        || name.startsWith("11") || name.startsWith("18")) "an" else "a"
                    "$article $name dual-clutch"
                }
                // The replaces drop a doubled word, so "7-speed dual-clutch" gives "a 7-speed
                // dual-clutch transmission". Transmissions that are neither manual nor dual-clutch
                // add no line.
                drive_.add("It has $shift transmission, so the shifts are lightning quick."
                    .replace("dual-clutch dual-clutch", "dual-clutch").replace("DCT dual-clutch", "dual-clutch"))
            }
        }
        val dt = car.drivetrain.lowercase()
        if (!driveLineInFeatures) {
            when {
                // "all" matches "All-Wheel Drive". 4WD and 4x4 are also spoken as all-wheel drive.
                // Rear-wheel drive is spoken only for sporty, non-utility bodies.
                dt.contains("all") || dt.contains("awd") || dt.contains("4wd") || dt.contains("4x4") ->
                    drive_.add("All-wheel drive, so it's sure-footed in rain and snow.")
                dt.contains("rear") && sporty && !utility ->
                    drive_.add("It's rear-wheel drive, so it's fun to drive.")
            }
        }
        val elec = car.electrification.lowercase()
        /**
         * Order matters because "phev" and "mhev" both contain "hev". Checking them first keeps a
         * plug-in or mild hybrid from being called a plain hybrid.
         */
        when {
            elec.contains("bev") -> drive_.add("It's fully electric, so no more gas stations.")
            elec.contains("phev") -> drive_.add("It's a plug-in hybrid, so daily driving can be all electric.")
            elec.contains("mhev") || elec.contains("mild") -> drive_.add("It has a mild-hybrid system for smoother starts and better mileage.")
            elec.contains("hev") -> drive_.add("It's a hybrid, so you'll save a lot on gas.")
        }
        num("BatteryKWh")?.takeIf { it > 0 }?.let { drive_.add("It has a ${it.toInt()} kWh battery.") }
        num("ChargerPowerKW")?.takeIf { it > 0 }?.let { drive_.add("It can charge at up to ${it.toInt()} kW.") }
        if (val_("B_Torque").isNotEmpty()) drive_.add("It puts down ${val_("B_Torque")} lb-ft of torque.")
        if (val_("B_ZeroToSixty").isNotEmpty()) drive_.add("Zero to sixty in ${val_("B_ZeroToSixty")} seconds.")
        /**
         * Brackets become "(up to …)", so "155 [190]" gives "155 (up to 190) mph".
         */
        if (val_("B_TopSpeedMPH").isNotEmpty()) drive_.add("Top speed is ${val_("B_TopSpeedMPH").replace("[", "(up to ").replace("]", ")")} mph.")
        if (val_("B_Range").isNotEmpty()) drive_.add("It has about ${val_("B_Range")} miles of range.")
        if (val_("B_WeightDistribution").isNotEmpty())
            drive_.add("Weight balance is ${val_("B_WeightDistribution").replace(" / ", "/")} front to rear, so it handles beautifully.")
        /**
         * The engine description is used only when there is no displacement for the engine line
         * above.
         */
        if (val_("EngineDescription").isNotEmpty() && car.displacementL.isEmpty())
            drive_.add("It has the ${val_("EngineDescription")}.")
        val cityMpg = num("MPGCity"); val hwyMpg = num("MPGHighway")
        /**
         * Both MPG figures must parse and be positive.
         */
        if (cityMpg != null && hwyMpg != null && cityMpg > 0 && hwyMpg > 0)
            drive_.add("It gets about ${cityMpg.toInt()} city and ${hwyMpg.toInt()} highway miles per gallon.")
        if (val_("StickerMPG").isNotEmpty()) drive_.add("Per the window sticker: ${val_("StickerMPG")}.")
        num("TopSpeedMPH")?.takeIf { it > 0 }?.let { drive_.add("Top speed is ${it.toInt()} miles per hour.") }
        /**
         * These performance features, and the rest of drive_, go through ScriptPolish.tidyDrive
         * before reaching the picker.
         */
        drive_ += (car.features + genieFeatures).filter { ScriptBuilder.isPerformance(it) }.map { FeatureWording.line(it.trim()) }

        // --- Size & seating ---
        val size_ = mutableListOf<String>()
        if ((car.seatRows.toIntOrNull() ?: 0) >= 3) size_.add("It has three rows of seating.")
        num("WheelBaseShort")?.takeIf { it > 0 }?.let { size_.add("The ${it.toInt()}-inch wheelbase gives it a smooth, planted ride.") }
        if (val_("BodyCabType").isNotEmpty()) size_.add("It's the ${val_("BodyCabType").lowercase()} cab.")
        num("BedLengthIN")?.takeIf { it > 0 }?.let { size_.add("The bed is about ${it.toInt()} inches long.") }
        if (val_("B_Cargo").isNotEmpty()) size_.add("There's ${val_("B_Cargo")} cubic feet of cargo space.")
        /**
         * Payload is spoken only for van, pickup or truck bodies.
         */
        if (val_("B_Payload").isNotEmpty() && utility) size_.add("It can carry ${val_("B_Payload")} pounds of people and gear.")

        // --- Safety ---
        val safetyMap = listOf(
            "AdaptiveCruiseControl" to "Adaptive cruise control keeps your distance on the freeway.",
            "ForwardCollisionWarning" to "Forward collision warning watches the road ahead.",
            "CIB" to "Automatic emergency braking can stop the car for you.",
            "PedestrianAutomaticEmergencyBraking" to "It can even brake for pedestrians.",
            "RearAutomaticEmergencyBraking" to "It'll brake on its own if something's behind you.",
            "BlindSpotMon" to "Blind-spot monitoring lights up in the mirrors.",
            "BlindSpotIntervention" to "It'll nudge you back if someone's in your blind spot.",
            "LaneDepartureWarning" to "Lane departure warning lets you know if you drift.",
            "LaneKeepSystem" to "Lane keep assist gently steers you back.",
            "LaneCenteringAssistance" to "Lane centering keeps you right in the middle of the lane.",
            "RearCrossTrafficAlert" to "Rear cross-traffic alert for backing out of parking spots.",
            "ParkAssist" to "Park assist helps you squeeze into tight spots.",
            "DynamicBrakeSupport" to "Dynamic brake support adds stopping power when you need it.",
        )
        /**
         * Only keys whose spec value starts with "standard" are kept, in the list's order.
         */
        val safety_ = safetyMap.filter { isStd(it.first) }.map { it.second }

        // --- Lights & convenience ---
        val lights_ = mutableListOf<String>()
        if (isStd("AdaptiveHeadlights")) lights_.add("The headlights turn with the steering wheel around corners.")
        if (isStd("SemiautomaticHeadlampBeamSwitching") || isStd("AdaptiveDrivingBeam"))
            lights_.add("Automatic high beams switch on and off for you.")

        // --- Equipment ---
        val equipment = car.features.map { FeatureWording.line(it.trim()) }

        val groups = mutableListOf<Group>()
        val used = mutableSetOf<String>()
        fun add(id: String, title: String, icon: String, lines: List<String>) {
            // Openers and closers get an empty fact set and record nothing.
            val fixedSlot = id == "open" || id == "close"
            val picker = ScriptSense.Picker(car, if (fixedSlot) emptySet() else used.toSet())
            // A group uses its own "Let's hop inside" line, or else the interior opener. When that
            // line's facts include "upholstery", every other line is passed through
            // withoutMaterial first.
            val carriesFacts = lines.firstOrNull { it.startsWith("Let's hop inside") } ?: inside.first()
            val uphol = ScriptSense.facts(carriesFacts, car).contains("upholstery")
            // Lines that car.isUnverified flags are offered after all the other lines, and without
            // that rewording.
            for (line in lines.filter { !car.isUnverified(it) }) {
                picker.offer(if (uphol && !line.startsWith("Let's hop inside")) ScriptPolish.withoutMaterial(line) else line)
            }
            for (line in lines.filter { car.isUnverified(it) }) picker.offer(line)
            val kept = picker.lines.toList()
            // Facts are recorded only from kept lines that are not filler and do not end in "
            // standard.".
            if (!fixedSlot) {
                kept.filter { !ScriptBuilder.isFiller(it) && !it.endsWith(" standard.") }
                    .forEach { used.addAll(ScriptSense.facts(it, car)) }
            }
            if (kept.isNotEmpty()) groups.add(Group(id, title, icon, kept))
        }
        /**
         * This call order decides which group records a shared fact first.
         */
        add("genie", "This car's features", "sparkles", genieFeatures)
        add("car", "This car", "car", car_)
        add("interior", "Interior", "seat", inside)
        add("drive", "Engine & drive", "engine", ScriptPolish.tidyDrive(car, drive_))
        add("size", "Size & seating", "people", size_)
        add("safety", "Safety on this VIN", "shield", safety_)
        add("lights", "Lights & convenience", "light", lights_)
        add("equipment", "Options & equipment", "list", equipment)

        // Fun facts: model-specific first.
        val modelWord = (s["DealerModel"] ?: car.model).split(" ")
            .firstOrNull { it.length >= 2 }?.lowercase().orEmpty()
        val all = FunFactLibrary.facts(car)
        val ordered = all.filter { modelWord.isNotEmpty() && it.lowercase().contains(modelWord) } +
            all.filter { modelWord.isEmpty() || !it.lowercase().contains(modelWord) }
        add("funfacts", "Fun facts", "sparkles", ordered.map { "Fun fact: $it" })

        // Openers and closers.
        add("open", "Openers", "wave", listOf(
            "I pulled $modelName up front just for you.",
            "This just came in, and I thought of you right away.",
            "Let me give you a quick walkaround of $modelName.",
        ))
        /**
         * Closers are added last, so they come last in the result.
         */
        add("close", "Closers", "send", listOf(
            "Want to take $modelName for a spin this weekend?",
            "Text me back and I'll hold it for you.",
            "I can bring it to your house for a test drive.",
        ))
        return groups
    }

}
