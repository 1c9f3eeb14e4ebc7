package app.obnovio.services

import kotlinx.coroutines.delay

// Loads the storefront and polls the find-link script for the VIN's link.
// Returns the link, or null after too many "none" answers or when polling runs out.
internal suspend fun findLink(page: BrowserPage, base: String, vin: String, pattern: String): String? {
    page.load(base)
    // The VIN is lowercased before it goes into the script.
    val js = DealerSiteReader.FIND_LINK_JS.replace("__VIN__", vin.lowercase()).replace("__PATTERN__", pattern)
    // Eight "none" answers are tolerated; the ninth returns null before the 20 polls end.
    var none = 0
    for (i in 0 until 20) { // up to ~10 s
        delay(500)
        when (val s = page.eval(js)) {
            null, "" -> continue
            "none" -> { if (++none > 8) return null }
            else -> return s
        }
    }
    return null
}
