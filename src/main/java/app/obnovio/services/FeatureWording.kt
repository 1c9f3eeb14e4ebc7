package app.obnovio.services

/**
 * Normalises the casing of feature names: ordinary capitalised words are
 * lowercased, while acronyms, words containing digits or interior capitals,
 * and known brands/terms written with a leading capital keep their case.
 * Hyphenated words are handled part by part.
 */
object FeatureWording {

    /**
     * Entries are compared lowercased with punctuation trimmed, and a match keeps its case only
     * when the word starts with a capital.
     */
    private val keep = setOf(
        // tech / audio / connectivity
        "apple", "carplay", "android", "auto", "google", "alexa", "amazon", "siri",
        // manufacturers / audio brands
        "bmw", "mini", "audi", "porsche", "mercedes", "mercedes-benz", "volvo",
        "harman", "kardon", "bowers", "wilkins", "burmester", "bose", "bang",
        "olufsen", "b&o", "meridian", "mark", "levinson", "sonos",
        // leathers / materials
        "nappa", "alcantara", "dinamica", "merino", "vernasca", "sensafin", "veganza",
        // tech / drivetrain
        "mbux", "idrive", "quattro", "xdrive", "4matic", "amg", "sport", "chrono",
        "pasm", "pdcc", "matrix", "laserlight", "virtual", "cockpit", "live",
        "professional", "connected", "sirius", "siriusxm", "xm", "wi-fi", "wifi",
        "bluetooth", "usb", "usb-c", "led", "oled", "hud",
        // terms / models
        "carfax", "cpo", "package", "edition", "line", "s", "m", "rs", "gt", "gts",
        "ii", "iii",
    )

    // Last words that name mass nouns; a phrase ending in one takes no article.
    private val massEndings = setOf(
        "navigation", "charging", "entry", "start", "control", "lighting", "warning",
        "assist", "leather", "trim", "upholstery", "sound", "audio", "steering",
        "braking", "detection", "monitoring", "keeping", "suspension", "integration",
        "access", "climate", "seating", "glass", "storage", "parking", "drive",
        "traction", "carplay", "auto", "connectivity", "technology", "protection",
        "headroom", "legroom", "insulation", "ventilation", "service"
    )

    fun phrase(raw: String): String {
        // Runs of spaces collapse to one space because empty tokens are dropped.
        val tokens = raw.trim().split(" ").filter { it.isNotEmpty() }
        return tokens.map { word ->
            if (word.lowercase().trimPunctuation() in keep &&
                word.firstOrNull()?.isUpperCase() == true
            ) return@map word // known brand/term written with a capital stays as-is
            // Each hyphen part is judged on its own, so "Heated-Seats" becomes "heated-seats"
            // while "USB-C" stays.
            val parts = word.split("-").map { fix(it) }
            parts.joinToString("-")
        }.joinToString(" ")
    }

    private fun fix(w: String): String {
        val letters = w.filter { it.isLetter() }
        if (letters.isEmpty()) return w
        if (w.any { it.isDigit() }) return w            // spec / trim token ("4Matic", "1500S")
        // A lone capital letter is not treated as an acronym; it survives only through the keep
        // check below.
        if (letters == letters.uppercase() && letters.length > 1) return w // acronym such as SUV/AWD
        if (w.drop(1).any { it.isUpperCase() }) return w // interior capital ("iPhone") — brand
        val lower = w.lowercase()
        if (lower.trimPunctuation() in keep &&
            w.firstOrNull()?.isUpperCase() == true
        ) return w                                      // known brand/material ("Nappa") stays
        return lower
    }

    /**
     * Render a feature as a customer line with article agreement:
     * singular proper name → "It has the ...", singular countable → "It has a/an ...",
     * singular starting with a number → "It has a ...", otherwise "It has ...".
     * Text that already ends with . or ! is returned untouched.
     */
    fun line(raw: String): String {
        val t = raw.trim()
        // Already a full sentence → untouched.
        if (t.endsWith(".") || t.endsWith("!")) return t
        val p = phrase(t)
        val words = p.split(" ").filter { it.isNotEmpty() }
        // Only letters count, so a trailing "Seats," still reads as plural.
        val last = (words.lastOrNull() ?: "").lowercase().filter { it.isLetter() }
        val first = words.firstOrNull() ?: ""
        // The "ss" exclusion keeps words such as "glass" singular.
        val plural = last.endsWith("s") && !last.endsWith("ss")
        // Taken from the normalised phrase, so only a first word that kept its capital makes it
        // proper.
        val proper = first.firstOrNull()?.isUpperCase() == true // branded trim/package → proper name
        val numeric = first.firstOrNull()?.isDigit() == true    // "1500S Air …" → "It has a 1500S Air …"
        val mass = last in massEndings
        val out = when {
            proper && !plural && !mass -> "It has the $p."        // "the SLT Crew Cab"
            !plural && !proper && !numeric && !mass &&
                !p.contains(" and ") && !p.contains(",") -> {
                // "Heated Steering Wheel" becomes "It has a heated steering wheel."; "Adaptive
                // Cruise Control" ends in a mass noun and becomes "It has adaptive cruise
                // control."
                val article = if ((p.firstOrNull()?.lowercaseChar() ?: 'x') in "aeiou") "an" else "a"
                "It has $article $p."
            }
            numeric && !plural -> "It has a $p."
            else -> "It has $p."
        }
        return out
    }
}
