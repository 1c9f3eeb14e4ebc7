package app.obnovio.services

import kotlinx.coroutines.delay

/**
 * Pulls the window-sticker "Highlights include..." section from ipacket.info for
 * a VIN. Returns null if the VIN isn't in their database, the section never shows up,
 * or nothing could be parsed from it.
 */
object IPacketReader {

    data class Result(
        val highlights: MutableList<String> = mutableListOf(),
        var upholstery: String = "",
        var exterior: String = "",
        var interior: String = ""
    )

    suspend fun read(vin: String): Result? = withPage { page ->
        page.load("https://www.ipacket.info/${vin.uppercase()}")

        // Wait for content to render (positive signal, then 400ms settle) rather than
        // a fixed wait. Bail fast if the page is clearly a "not found" response.
        var found: String? = null
        for (i in 0 until 24) { // up to ~12s
            delay(500)
            val b = page.eval("document.body ? document.body.innerText : ''") ?: continue
            // The 400ms settle after the marker appears lets the rest of the section finish
            // rendering before it is read.
            if (b.contains("Highlights include")) { delay(400); found = b; break } // found
            if (b.contains("Vehicle Not Found") || (b.contains("not found", ignoreCase = true) && b.length < 200)) return@withPage null
            // After about 6s, a sizeable body that never mentions the VIN is taken to be some
            // other page, so stop polling.
            if (i > 10 && b.length > 200 && !b.uppercase().contains(vin.uppercase())) return@withPage null
        }
        val last = found ?: return@withPage null

        /**
         * Re-read after the settle delay so late text is included; if that read gives null, fall
         * back to the snapshot that held the marker.
         */
        val text = page.eval("document.body.innerText") ?: last
        parse(text).takeIf { it.highlights.isNotEmpty() }
    }

    private fun titleCase(s: String) = s.lowercase().split(" ")
        .joinToString(" ") { w -> w.replaceFirstChar { it.uppercase() } }

    fun parse(text: String): Result {
        val r = Result()
        val lines = text.split("\n").map { it.trim() }

        fun afterLabel(label: String): String {
            // Only a line equal to the whole label counts, and only its first occurrence. If the
            // label is the last line, the result is empty.
            val i = lines.indexOf(label)
            return if (i >= 0 && i + 1 < lines.size) lines[i + 1] else ""
        }

        r.exterior = titleCase(afterLabel("Exterior Color:"))
        r.interior = titleCase(afterLabel("Interior Color:"))

        lines.firstOrNull { it.contains(" upholstery") && it.contains(" over ") }?.let { cand ->
            val over = cand.indexOf(" over ")
            // Searching from " over " ignores any earlier "upholstery". The +6 skips " over "
            // itself, so "Black over Red leather upholstery" gives "Red leather".
            val up = cand.indexOf(" upholstery", startIndex = over)
            if (over >= 0 && up > over) r.upholstery = cand.substring(over + 6, up)
        }

        val youIdx = lines.indexOfFirst { it.startsWith("Highlights include") }
        if (youIdx < 0) return r
        var started = false
        var i = youIdx + 1
        while (i < lines.size) {
            val l = lines[i]
            i++
            if (l.isEmpty()) continue
            // Stop only once we've started collecting AND hit a clearly non-content
            // line.
            if (started && (l == "Notes" || l.startsWith("Scores ") ||
                    l.startsWith("This ") || l.startsWith("Visit ") || l.length > 160)) break
            // The first non-empty line after the heading is always collected, even if it would
            // match a stop rule.
            started = true
            r.highlights.addAll(split(l))
        }
        return r
    }

    /** Split on commas / "and", trim, drop fragments. */
    fun split(line: String): List<String> {
        // ", along with the " is rewritten before ", and " would cut into it. "seats, navigation
        // and a sunroof" gives seats, navigation and sunroof, because "a" is dropped by the length
        // filter.
        val s = line.replace(", along with the ", ", ")
            .replace(", and ", ", ")
            .replace(" and the ", ", ")
        return s.split(", ")
            .flatMap { it.split(" and ") }
            .map { it.trim(' ', '.', ';') }
            .filter { it.length > 2 }
    }
}
