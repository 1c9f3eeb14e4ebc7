package app.obnovio.services

import java.net.URI

/** "LAND ROVER" -> "Land Rover", "MERCEDES-BENZ" -> "Mercedes-Benz". */
fun capitalizedWords(text: String): String {
    val out = StringBuilder(text.length)
    var start = true
    for (ch in text.lowercase()) {
        out.append(if (start) ch.uppercaseChar() else ch)
        start = ch == ' ' || ch == '-' || ch == '/'
    }
    return out.toString()
}

/** The word without the punctuation around it: "horsepower." -> "horsepower". */
fun String.trimPunctuation(): String = trim { !it.isLetterOrDigit() }

fun digitsOnly(text: String): String = text.filter { it.isDigit() }

/** The host of a URL, "" when it has none. */
fun hostOf(url: String): String =
    try { URI(url.trim()).host.orEmpty() } catch (e: Exception) { "" }

/** A drivetrain or spec in its short form: "All-Wheel Drive" -> "AWD". */
fun String.shortSpec(): String = lowercase().let {
    when {
        "all" in it || "awd" in it || "quattro" in it -> "AWD"
        "four" in it || "4wd" in it || "4x4" in it -> "4WD"
        "rear" in it || "rwd" in it -> "RWD"
        "front" in it || "fwd" in it -> "FWD"
        else -> this
    }
}
