/*
 * Resolves a dealer's stock number to a VIN on two kinds of dealer sites, and reads a car's
 * services by VIN through a browser page. Team-velocity lookups fetch listing HTML and scan it
 * with vinNear, while dealer.com lookups read JSON inventory pages and match them with stockHit.
 * Page fetches in both lookups run in parallel inside coroutineScope, and the first match in list
 * order wins. The readers return the first non-empty result they find, trying the dealer.com feed
 * before an in-browser search.
 */
package app.obnovio.services

import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import org.json.JSONObject

// This file holds part 3 of 12 of the DealerSiteReader class. It covers the VIN lookups for the
// team-velocity and dealer.com sites, plus the shared stock-number matcher. Members it uses that
// are declared in other parts:
//   private suspend fun dealerComSiteId(base: String): String?
//   private suspend fun dealerComPage(base: String, siteId: String, start: Int, target: String? = null): DdcPage?
//   private suspend fun readDealerComFeed(vin: String, base: String): Result?
//   Companion.vinNear(stock: String, html: String): String?
//   class Result
class DealerSiteReader {

    /** One page of dealer.com inventory: the total count it reports and the cars on this page. */
    class DdcPage(val total: Int, val cars: List<JSONObject>)

    /** Team-velocity stock lookup: scans the used listing, then the new listing and its model pages. */
    private suspend fun teamVelocityVIN(stock: String, base: String): String? {
        /**
         * Only the used listing is paged through by tvScan; new inventory is read from its home
         * page and model pages alone.
         */
        tvScan(base, "/inventory/used", stock)?.let { return it }
        val newHome = tvHTML(base, "/inventory/new") ?: return null
        vinNear(stock, newHome)?.let { return it }
        // Follow the model pages linked from the new-inventory home.
        val models = "/inventory/new/[a-z0-9-]+/[a-z0-9-]+".toRegex().findAll(newHome)
            .map { it.value }.toSet().sorted().take(40)
        if (models.isEmpty()) return null
        return coroutineScope {
            // All model pages are fetched at once, and awaitAll waits for every one of them.
            // firstOrNull then picks the hit from the earliest slug in sorted order, not the
            // fastest response.
            models.map { slug -> async { vinNear(stock, tvHTML(base, slug) ?: return@async null) } }
                .awaitAll().mapNotNull { it }.firstOrNull()
        }
    }

    private suspend fun tvHTML(base: String, path: String): String? =
        Http.browserGet("$base$path")?.body

    /**
     * Walks up to ten pages of a team-velocity listing looking for the VIN next to [stock].
     * Stops as soon as a page brings no detail links that were not seen before.
     */
    suspend fun tvScan(base: String, path: String, stock: String): String? {
        // seen holds detail links from earlier pages, so a site that serves the same page again
        // for an out-of-range page number ends the loop.
        val seen = mutableSetOf<String>()
        var page = 1
        while (true) {
            val p = if (page == 1) path else "$path?page=$page"
            val html = tvHTML(base, p) ?: return null
            vinNear(stock, html)?.let { return it }
            val vins = "viewdetails/[a-z]+/[a-z0-9]{17}".toRegex()
                .findAll(html).map { it.value }.toSet()
            if (vins.isEmpty() || seen.containsAll(vins)) return null
            seen += vins
            // The counter is raised before the check, so at most pages 1 through 10 are fetched.
            if (++page >= 11) return null
        }
    }

    /** Dealer.com stock lookup through the site's inventory pages. */
    private suspend fun dealerComVIN(stock: String, base: String): String? {
        val siteId = dealerComSiteId(base) ?: return null
        // stockHit compares against this upper-cased key, because it upper-cases only the car's
        // stock value.
        val key = stock.uppercase()
        // Only the first page of this targeted query is checked.
        val page = dealerComPage(base, siteId, 0, key)
        page?.let { stockHit(it.cars, key)?.let { return it } }
        // A 6 - 8 character token may be the tail of a VIN; accept it only when exactly one VIN ends with it.
        val length = key.length
        if (length in 6..8) {
            val byVin = page?.cars.orEmpty().mapNotNull { c ->
                val v = c.optString("vin", "").uppercase()
                if (v.length == 17 && v.endsWith(key)) v else null
            }.distinct()
            // If two VINs share the tail, neither is returned and the full scan below runs.
            if (byVin.size == 1) return byVin[0]
        }
        // Otherwise page through the whole inventory, up to 3000 cars.
        val first = dealerComPage(base, siteId, 0) ?: return null
        stockHit(first.cars, key)?.let { return it }
        // Stops when the first page already holds every car the site reports.
        if (first.cars.isEmpty() || first.total <= first.cars.size) return null
        val size = first.cars.size
        // Offsets step by the first page's size: 100 cars and a total of 450 give 100, 200, 300
        // and 400, while a total of 5000 stops at 2900.
        val starts = (size until minOf(first.total, 3000) step size).toList()
        return coroutineScope {
            // A page that fails to load yields null and is dropped, and the hit from the lowest
            // offset is returned.
            starts.map { s -> async { stockHit(dealerComPage(base, siteId, s)?.cars ?: return@async null, key) } }
                .awaitAll().mapNotNull { it }.firstOrNull()
        }
    }

    fun stockHit(cars: List<JSONObject>, target: String): String? {
        for (c in cars) {
            // The stock number is a plain field, but an entry named "stockNumber" in `attributes` overrides it.
            var st = c.optString("stockNumber", "")
            val attrs = c.optJSONArray("attributes")
            if (attrs != null) {
                for (i in 0 until attrs.length()) {
                    val a = attrs.optJSONObject(i) ?: continue
                    if (a.optString("name") != "stockNumber") continue
                    // A null value clears the stock number rather than keeping the plain field;
                    // any other value is turned into text.
                    st = if (a.isNull("value")) "" else a.opt("value")?.toString() ?: ""
                    break
                }
            }
            if (st.uppercase() != target) continue
            val v = c.optString("vin", "")
            // A matching car with an empty VIN is skipped, and the search goes on.
            if (v.isNotEmpty()) return v.uppercase()
        }
        return null
    }

    private suspend fun readTeamVelocity(vin: String, base: String): Result? {
        // Kinds are tried in this order, and an empty result counts as a miss; the VIN is
        // lower-cased in the URL.
        for (kind in listOf("used", "cpo", "new")) {
            val url = "$base/viewdetails/$kind/${vin.lowercase()}"
            val r = loadTeamVelocity(url, vin)
            if (r != null && !r.isEmpty) return r
        }
        return null
    }

    private suspend fun loadTeamVelocity(url: String, vin: String): Result? = withPage { page ->
        goAndSettle(page, url)
        val detected = page.evaluateJavaScript(DOUBLE_SCAN_DETECTION)
        var services = readServices(executeJavascript(page, HARVEST_JAVASCRIPT).stringResult)
        // A flagged page leads on to a second page whose text is merged in.
        if (detected.stringResult == "true") {
            val url2 = visibleRedirect(page)
            if (url2 != null) {
                goAndSettle(page, url2)
                val detected2 = executeJavascript(page, HARVEST_JAVASCRIPT)
                // If the first harvest yielded nothing, the second page's services are used on
                // their own.
                services = services?.mergingText(readServices(detected2.stringResult)?.descriptions.orEmpty())
                        ?: readServices(detected2.stringResult)
            }
        }
        services
    }

    private suspend fun readDealerCom(vin: String, base: String): Result? {
        readDealerComFeed(vin, base)?.let { return it }
        // Without a feed hit, search the site itself in the browser.
        val searchURL = "$base/all-inventory/index.htm?search=${vin.uppercase()}"
        return withPage { page ->
            goAndSettle(page, searchURL)
            readServices(executeJavascript(page, HARVEST_JAVASCRIPT).stringResult)
        }
    }
}
