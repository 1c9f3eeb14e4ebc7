/*
 * Loads the search page, polls a script for the VIN's listing summary and fills a Result from it,
 * then opens the listing link to read feature sections and photos. Each poll tries 20 times at 500
 * ms, about ten seconds. Returns null when the search reports no match or nothing was read.
 */
package app.obnovio.services

import kotlinx.coroutines.delay
import org.json.JSONObject

internal suspend fun DealerSiteReader.readDealerComDetails(
    page: BrowserPage,
    searchURL: String,
    vin: String,
    base: String,
): DealerSiteReader.Result? {
    page.load(searchURL)
    val r = DealerSiteReader.Result()
    var link = ""

    // Poll until the search result shows.
    val js = DealerSiteReader.DDC_SEARCH_JS.replace("__VIN__", vin.uppercase())
    for (i in 0 until 20) {
        delay(500)
        val out = page.eval(js)
        // Empty output or "nodcc" means the result is not ready yet, so polling goes on.
        if (out.isNullOrEmpty() || out == "nodcc") continue
        if (out == "none") return null
        try {
            val o = JSONObject(out)
            r.exterior = o.optString("ext", "")
            r.interior = o.optString("int", "")
            r.miles = digitsOnly(o.optString("odo", ""))
            r.stock = o.optString("stock", "")
            r.certified = o.optBoolean("cert", false)
            r.trim = o.optString("trim", "")
            link = o.optString("link", "")
            r.photos = DealerSiteReader.stringsOf(o.optJSONArray("imgs"))
        } catch (_: Exception) { }
        // Polling stops even when the JSON fails to parse, leaving the fields already set.
        break
    }
    // A timed-out poll leaves both the link and the result empty, so this also returns null.
    if (link.isEmpty() && r.isEmpty()) return null

    if (link.isNotEmpty()) {
        // Relative links are joined to base.
        val url = if (link.startsWith("http")) link else base + link
        page.load(url)
        // Poll until the detail page's sections show, then read the items
        // listed under each heading.
        val wanted = listOf("The highlights", "Highlighted Features",
            "Included Options", "Included Packages & Accessories")
        for (i in 0 until 20) {
            delay(500)
            val lv = leaves(page)
            // Polling waits until at least one wanted heading is among the leaves.
            if (wanted.none { it in lv }) continue
            val items = mutableListOf<String>()
            // Adds the leaves after a heading up to the first one starting with a stop prefix;
            // with the heading at index 10 and a stop at 14, leaves 11 to 13 are added.
            fun sectionOf(name: String, stops: List<String>) {
                val idx = lv.indexOf(name)
                if (idx < 0) return
                var k = idx + 1
                while (k < lv.size && stops.none { lv[k].startsWith(it) }) {
                    items.add(lv[k]); k += 1
                    // Stops a section after 400 leaves.
                    if (k - idx > 400) break   // safety
                }
            }
            sectionOf("The highlights", listOf("All ", "A closer look"))
            sectionOf("Highlighted Features", listOf("All ", "Included Packages"))
            sectionOf("Included Options",
                listOf("The full specifications", "Notes from the dealer", "Price details"))
            sectionOf("Included Packages & Accessories",
                listOf("Detailed Specifications", "Dealer Notes", "KBB.com", "Privacy"))
            // The range figure follows its label; add it worded as range.
            val ri = lv.indexOf("Electric Mile Range")
            if (ri >= 0 && ri + 1 < lv.size) {
                val n = digitsOnly(lv[ri + 1])
                if (n.isNotEmpty()) r.features.add("It gets about $n miles of range on a charge.")
            }
            // Skips features already in the list, such as the range sentence.
            for (f in DealerSiteReader.goodFeatures(items)) if (f !in r.features) r.features.add(f)
            break
        }
        // Prefer the detail page gallery when it has more photos.
        val gal = DealerSiteReader.jsonStrings(page.eval(DealerSiteReader.DDC_GALLERY_JS))
        // The gallery replaces the photos only when it has more.
        if (gal.size > r.photos.size) r.photos = gal
        if (r.photos.size < 2) {
            // Last resort: grab photos for the VIN from the page.
            val more = grabPhotos(page, vin)
            if (more.size > r.photos.size) r.photos = more
        }
    }
    return r
}
