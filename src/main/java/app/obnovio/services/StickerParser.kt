/*
 * Pulls exterior and interior colors, one fuel-economy line and feature lines out of
 * window-sticker text, and finds a VIN in it. parse walks the trimmed non-empty lines once. Each
 * color and the mpg line come from the first line that matches, while features build up across all
 * lines. extractVIN checks each candidate with VinDecoder.isValidVIN.
 */
package app.obnovio.services

object StickerParser {

    data class Result(
        var exterior: String = "",
        var interior: String = "",
        val features: MutableList<String> = mutableListOf(),
        var mpg: String = ""
    )

    private val skip = listOf(
        "msrp","total","destination","price","warranty","gas mileage","fuel economy",
        "smog","vin","assembly","final","engine:","transmission:","exterior","interior",
        "country","www.","http","scan","qr","port of entry","parts content","invoice","label","dealer"
    )
    private val priceRegex = Regex("\\$\\s?[\\d,]+")
    private val priceWithCents = Regex("\\$\\s?[\\d,]+(\\.\\d\\d)?")

    /** Pull colors, fuel economy and feature lines out of window-sticker text. */
    fun parse(text: String): Result {
        val r = Result()
        val lines = text.split("\n").map { it.trim() }.filter { it.isNotEmpty() }
        var inEquip = false

        lines.forEachIndexed { i, line ->
            val low = line.lowercase()
            // The else-if lets one line fill at most one color. Color labels also match the skip
            // list, so they never become features.
            if (r.exterior.isEmpty() && (low.startsWith("exterior") || low.contains("exterior color") || low.startsWith("paint"))) r.exterior = clean(valueAfterLabel(line, i, lines))
            else if (r.interior.isEmpty() && (low.startsWith("interior") || low.contains("upholstery") || low.contains("interior color"))) r.interior = clean(valueAfterLabel(line, i, lines))
            if (r.mpg.isEmpty()) {
                if (low.contains("combined") && low.contains("mpg")) r.mpg = line
                else if (low.contains("mpge") || (low.contains("mpg") && low.contains("city"))) r.mpg = line
            }
            // Once any section header is seen, inEquip stays true for every later line. The header
            // line itself is never a feature.
            if (low.contains("standard equipment") || low.contains("optional equipment") || low.contains("options") || low.contains("packages")) { inEquip = true; return@forEachIndexed }
            val isSkip = skip.any { low.contains(it) }
            if (!isSkip) {
                val pricey = priceRegex.containsMatchIn(line)
                val letters = line.count { it.isLetter() }
                // For "Sunroof $1,200" there are 7 letters and a price, so "Sunroof" is kept.
                // Unpriced lines count only after a header.
                if (letters >= 6 && line.length <= 70 && (pricey || inEquip)) {
                    val name = clean(line.replace(priceWithCents, ""))
                    if (name.length >= 5 && !r.features.contains(name)) r.features.add(name)
                }
            }
        }
        /**
         * Keeps the first 60 features in reading order.
         */
        while (r.features.size > 60) r.features.removeAt(r.features.size - 1)
        return r
    }

    // Value after the colon on the same line, otherwise the following line.
    private fun valueAfterLabel(line: String, i: Int, lines: List<String>): String {
        val c = line.indexOf(':')
        // A colon with nothing after it falls through to the next line, as in "Exterior:" followed
        // by "Red".
        if (c >= 0) { val v = line.substring(c + 1).trim(); if (v.isNotEmpty()) return v }
        return if (i + 1 < lines.size) lines[i + 1] else ""
    }

    private fun clean(s: String): String {
        var t = s.trim { ch -> ch.isWhitespace() || " -:•·*.".contains(ch) }
        t = t.replace(Regex("\\s{2,}"), " ")
        // Text with no lowercase letters goes to capitalizedWords.
        if (t == t.uppercase()) t = capitalizedWords(t)
        return t
    }

    /** Scan messy sticker text for a valid VIN. */
    fun extractVIN(raw: String): String? {
        val s = raw.uppercase().replace(" ", "")
        if (s.length == 18 && s.startsWith("I") && VinDecoder.isValidVIN(s.drop(1))) return s.drop(1)
        if (s.length < 17) return null
        for (i in 0..(s.length - 17)) {
            val c = s.substring(i, i + 17)
            // Windows are tried left to right, and the first valid one that mixes digits and
            // letters wins.
            if (VinDecoder.isValidVIN(c) && c.any { it.isDigit() } && c.any { it.isLetter() }) return c
        }
        return null
    }
}
