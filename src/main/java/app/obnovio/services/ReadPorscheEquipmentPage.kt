package app.obnovio.services

import kotlinx.coroutines.delay

/** The equipment page — "Equipment Highlights" marks that it has loaded. */
internal suspend fun BrowserPage.readPorscheEquipmentPage(
    url: String,
    reader: DealerSiteReader,
    vin: String,
    r: DealerSiteReader.Result,
) {
    val text = run {
        load(url)
        // Up to 24 polls, 500 ms apart, about 12 s.
        for (i in 0 until 24) {
            delay(500)
            val t = eval("document.body ? document.body.innerText : ''")
            if (t != null && t.contains("Equipment Highlights")) {
                // An empty VIN falls back to the one found in the URL.
                val v = vin.ifEmpty { DealerSiteReader.vinIn(url) }
                // Keep this page's photos when it has more than the current set.
                val pp = reader.grabPhotos(this, v)
                if (pp.size > r.photos.size) r.photos = pp
                return@run t
            }
        }
        // The marker never appeared, so r is left untouched.
        return
    }

    // Sections are found by exact matches on these trimmed lines, and indexOf takes the first.
    val lines = text.split("\n").map { it.trim() }.filter { it.isNotEmpty() }

    // Equipment Highlights: every line up to the next section.
    lines.indexOf("Equipment Highlights").let { i ->
        if (i >= 0) {
            var j = i + 1
            // Stops at whichever section heading comes next, or at the end of the text.
            while (j < lines.size && lines[j] !in listOf("Included Options", "Packages", "Vehicle Equipment")) {
                DealerSiteReader.addPorscheFeature(lines[j], r)
                j++
            }
        }
    }

    // Included Options: skip headings and "Upgraded by" notes.
    lines.indexOf("Included Options").let { i ->
        if (i >= 0) {
            var j = i + 1
            // Reads at most 79 lines, in case "Standard Equipment" never follows.
            while (j < lines.size && j < i + 80 && lines[j] != "Standard Equipment") {
                if (lines[j] in DealerSiteReader.PORSCHE_HEADINGS || lines[j].startsWith("Upgraded by")) { j++; continue }
                DealerSiteReader.addPorscheFeature(lines[j], r)
                j++
            }
        }
    }

    // Standard Equipment: filtered through goodFeatures.
    lines.indexOf("Standard Equipment").let { i ->
        if (i >= 0) {
            // Up to 219 lines, and minOf keeps subList in bounds near the end.
            val window = lines.subList(i + 1, minOf(lines.size, i + 220))
            // Engine output, from the first line starting with "NNN hp".
            val hp = window.firstOrNull { Regex("^\\d{3} hp").containsMatchIn(it) }
            if (hp != null) {
                val n = hp.takeWhile { it.isDigit() }
                val engine = "It makes $n horsepower."
                if (engine !in r.features) r.features.add(engine)
            }
            val std = window.filter { it !in DealerSiteReader.PORSCHE_HEADINGS }
            for (f in DealerSiteReader.goodFeatures(std)) {
                if (f !in r.features) r.features.add(f)
            }
        }
    }

}
