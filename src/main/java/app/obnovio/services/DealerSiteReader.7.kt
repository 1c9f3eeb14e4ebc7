/*
 * Looks up one vehicle by VIN on a dealer website and builds a Result from it. The feed path tries
 * a VIN-filtered first page, then an unfiltered one, then fetches the remaining pages in parallel.
 * It fills the Result from the car's attributes, its equipment specifications and the included
 * options on its vehicle page. The other two paths only locate a vehicle page, through an
 * inventory search or the sitemap, and pass it to readGenericVDP. readSpec and dealerComIncluded
 * write into or feed the Result while it is being built.
 */
package app.obnovio.services

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import org.json.JSONArray
import org.json.JSONObject

class DealerSiteReader {

    /**
     * The feed's reported car count plus the cars on one page; DdcPage(0, emptyList()) is a
     * placeholder when the filtered request already found the car.
     */
    class DdcPage(val total: Int, val cars: List<JSONObject>)

    private suspend fun readDealerComFeed(vin: String, base: String): Result? {
        val siteId = dealerComSiteId(base) ?: return null
        val target = vin.uppercase()
        val first = dealerComPage(base, siteId, 0, target)
        var car = first?.let { pick(it.cars, target) }
        /**
         * The unfiltered page 0 is needed only on a miss, to learn the page size and total; if it
         * fails, the whole lookup returns null.
         */
        val p = if (car != null) DdcPage(0, emptyList()) else (dealerComPage(base, siteId, 0) ?: return null)
        if (car == null) car = pick(p.cars, target)
        if (car == null && p.cars.isNotEmpty() && p.total > p.cars.size) {
            // Search the remaining pages, up to the 3000th car, in parallel.
            val step = p.cars.size
            // With 20 cars per page and a total of 95, the skips are 20, 40, 60 and 80. awaitAll
            // keeps request order, so the earliest matching page wins, not the fastest reply.
            car = coroutineScope {
                (step until minOf(p.total, 3000) step step).map { skip ->
                    async { dealerComPage(base, siteId, skip)?.let { pick(it.cars, target) } }
                }.awaitAll().firstNotNullOfOrNull { it }
            }
        }
        val c = car ?: return null
        /**
         * The built Result is returned only if it is not empty or it has photos; otherwise the
         * method returns null.
         */
        return Result().apply {
            val a = c.optJSONArray("attributes") ?: JSONArray()
            for (i in 0 until a.length()) {
                val o = a.optJSONObject(i) ?: continue
                // A JSON null becomes an empty string, not the text "null".
                val v = if (o.isNull("value")) "" else o.opt("value")?.toString().orEmpty()
                when (o.optString("name")) {
                    "stockNumber" -> stock = v
                    "odometer" -> miles = digitsOnly(v)
                    "exteriorColor" -> exterior = v
                    "interiorColor" -> interior = v
                }
            }
            trim = c.optString("trim")
            model = c.optString("model")
            certified = c.optBoolean("certified", false)
            // Keeps at most 24 image URIs, skipping empty ones.
            photos = c.optJSONArray("images")?.let { img ->
                (0 until img.length()).mapNotNull { img.optJSONObject(it)?.optString("uri").takeUnless { u -> u.isNullOrEmpty() } }
            }.orEmpty().take(24)
            val feats = mutableListOf<String>()
            feats += stringsOf(c.optJSONArray("packages"))
            c.optJSONArray("equipment")?.let { eqs ->
                for (i in 0 until eqs.length()) {
                    val grp = eqs.optJSONObject(i) ?: continue
                    val specs = grp.optJSONArray("specifications") ?: continue
                    for (k in 0 until specs.length()) {
                        val s = specs.optJSONObject(k) ?: continue
                        val desc = s.optString("description")
                        if (desc.isEmpty()) continue
                        val det = (if (s.isNull("details")) "" else s.optString("details")).trim()
                        // Details are appended in parentheses, e.g. "Horsepower (301)".
                        feats += if (det.isEmpty()) desc else "$desc ($det)"
                        readSpec(desc, det, this)
                    }
                }
            }
            // The vehicle page lists the included options and their fine print.
            val link = c.optString("link")
            if (link.isNotEmpty()) {
                val page = Http.request(
                    if (link.startsWith("http")) link else "$base$link",
                    headers = mapOf("User-Agent" to "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/18.0 Safari/605.1.15"),
                    timeoutMs = 12000,
                )
                if (page != null && page.code == 200) {
                    feats += dealerComIncluded(page.body)
                    // Only the names of included options priced above zero are kept.
                    priced = DealerFacts.includedOptions(page.body).filter { it.price > 0 }.map { it.name }
                }
            }
            raw = feats.toList()
            specs = DealerFacts.specs(feats)
            // Features already present in the Result are not added again.
            for (f in goodFeatures(feats)) if (f !in features) features += f
        }.takeIf { !it.isEmpty || it.photos.isNotEmpty() }
    }

    private fun readSpec(desc: String, det: String, r: Result) {
        val d = desc.lowercase()
        // Reads the leading digits of the details, so "301 @ 6,000 rpm" gives 301. Text that does
        // not start with a digit gives 0, which fails the range check.
        val n = det.takeWhile { it.isDigit() }.toIntOrNull() ?: 0
        if (n in 51..1999) {
            // Combined figures always overwrite the value, while plain horsepower only fills an
            // empty one, so the system total wins whatever the order.
            if (d == "hybrid system net power" || d == "total system horsepower" || d == "combined horsepower")
                r.horsepower = n.toString()
            else if (d == "horsepower" && r.horsepower.isEmpty()) r.horsepower = n.toString()
        }
        if (d == "transmission" && det.isNotEmpty()) {
            val t = det.lowercase()
            val gears = Regex("""\d+""").find(t)?.value.orEmpty()
            val kind = when {
                t.contains("dual") || t.contains("dct") -> "dual-clutch"
                t.contains("cvt") || t.contains("continuously") -> "CVT"
                t.contains("manual") && !t.contains("auto") -> "manual"
                else -> "automatic"
            }
            // "8-Speed Automatic" becomes "8-speed automatic". A "manual" that also mentions
            // "auto" is counted as automatic.
            r.transmission = if (gears.isEmpty()) kind else "$gears-speed $kind"
        }
    }

    private fun dealerComIncluded(vdp: String): List<String> {
        val out = mutableListOf<String>()
        for (o in DealerFacts.includedOptions(vdp)) {
            // Option names and their fine-print features are deduplicated in first-seen order.
            if (o.name !in out) out += o.name
            for (f in DealerFacts.fromFinePrint(o.detail)) if (f !in out) out += f
        }
        return out
    }

    /** Searches the used and then the new inventory for the VIN and reads the first vehicle page found. */
    private suspend fun readDealerInspire(vin: String, base: String): Result? {
        val v = vin.uppercase()
        for (path in listOf("used-vehicles", "new-vehicles")) {
            // The used inventory is tried before the new, and the first path that yields a link is
            // the only one read.
            val vdp = findLink("$base/$path/?_dFR%5Bvin%5D%5B0%5D=$v", vin, "/inventory/") ?: continue
            return readGenericVDP(vdp, vin)
        }
        return null
    }

    private suspend fun findLink(url: String, vin: String, pattern: String): String? =
        withPage { page -> findLinkBlock(page.load(url), vin, pattern) }

    /** Reads the vehicle page that the sitemap lists for this VIN. */
    private suspend fun readFromSitemap(vin: String, base: String): Result? {
        // Returns null when the sitemap gives no page for this VIN.
        val vdp = sitemapLink(vin, base) ?: return null
        return readGenericVDP(vdp, vin)
    }
}
