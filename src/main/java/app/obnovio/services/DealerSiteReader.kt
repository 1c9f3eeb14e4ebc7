/*
 * Holds page-reading scripts and phrase tables for turning a dealer's vehicle listing into spoken
 * lines. Each script constant is a JavaScript expression that returns a string: a JSON array or
 * object, a '|'-joined triple, or a short sentinel, so the caller must parse text rather than
 * receive objects. Scripts containing __VIN__ or __PATTERN__ are templates, and those tokens must
 * be replaced before the script is evaluated. The feature tables turn raw equipment names into
 * one-sentence phrasings, either by keyword list or by exact name, or drop them as boilerplate,
 * while the headings set lists section titles found on one maker's equipment lists.
 */
package app.obnovio.services

import java.io.IOException
import java.util.Locale
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import org.json.JSONArray
import org.json.JSONObject


/**
 * The scripts' sentinels differ and must not be mistaken for data. DDC_SEARCH_JS returns JSON on a
 * match, 'none' when the data layer has vehicles but none match, '' when it has none, and 'nodcc'
 * without window.DDC. FIND_LINK_JS returns the href minus its query, 'none' once the page is
 * complete with over 50 links, and '' otherwise. DETECT_JS returns text like '|48210|di': a fixed
 * tag only when window.DDC exists, the HTML length, and a type where 'tv' beats 'di', which beats
 * 'do'. FIND_LINK_JS lowercases hrefs, so its VIN must be lowercase, while the search and photo
 * scripts compare upper-cased text.
 */
class DealerSiteReader {

    /*
     * Holds the types a dealer-site reader works with: a Platform enum keyed by lowercase strings, and
     * a mutable Result record of vehicle details.
     */

    enum class Platform(val raw: String) {
        TEAM_VELOCITY("teamvelocity"),
        DEALER_COM("dealercom"),
        PORSCHE("porsche"),
        DEALER_INSPIRE("dealerinspire"),
        DEALER_ON("dealeron"),
        OTHER("other");

        /**
         * Matches exactly and is case-sensitive, returning null when nothing matches; "dealercom"
         * gives DEALER_COM, "DealerCom" gives null.
         */
        companion object { fun from(raw: String) = values().firstOrNull { it.raw == raw } }
    }

    /**
     * Every field is a var with an empty default, so a Result can be filled step by step; isEmpty
     * ignores miles, photos and all other fields.
     */
    data class Result(
        var exterior: String = "",
        var interior: String = "",
        var miles: String = "",
        var stock: String = "",
        var certified: Boolean = false,
        var trim: String = "",
        var features: MutableList<String> = mutableListOf(),
        var photos: List<String> = emptyList(),
        var unverified: List<String> = emptyList(),
        var horsepower: String = "",
        var transmission: String = "",
        var model: String = "",
        var specs: Map<String, String> = emptyMap(),
        var raw: List<String> = emptyList(),
        var priced: List<String> = emptyList()
    ) {
        /** True when neither colour nor any feature was found. */
        fun isEmpty() = exterior.isEmpty() && interior.isEmpty() && features.isEmpty()
    }


    /*
     * Reads a vehicle's listing from a dealer website by choosing which site platform to try and
     * running platform-specific readers in priority order. read and findVIN both normalize the address
     * and reject an empty one. They then take a platform from RemoteRules or the caller, and fall back
     * to detect, which loads the home page in a browser page and matches markers in its HTML.
     */

    internal suspend fun grabPhotos(page: BrowserPage, vin: String): List<String> {
        return jsonStrings(page.eval(photosJS(vin)))
    }

    private suspend fun htmlViaWebView(url: String) = withPage { page -> app.obnovio.services.htmlViaWebView(page, url) }

    internal suspend fun leaves(page: BrowserPage): List<String> {
        return jsonStrings(page.eval(LEAVES_JS))
    }

    @Throws(IOException::class)
    suspend fun read(vin: String, website: String, knownPlatform: String = ""): Result? {
        val base = normalize(website)
        if (base.isEmpty()) return null
        var platform = knownPlatform
        // A RemoteRules answer overrides the caller's knownPlatform, and detection runs only when
        // both are empty.
        val ruled = RemoteRules.platformFor(base)
        if (ruled.isNotEmpty()) platform = ruled
        if (platform.isEmpty()) platform = detect(base)

        // A known platform is tried first; otherwise VINs starting with "WP" try Porsche first
        val order: MutableList<Platform> = mutableListOf(Platform.TEAM_VELOCITY, Platform.DEALER_COM, Platform.DEALER_INSPIRE, Platform.OTHER, Platform.PORSCHE)
        val known = Platform.from(platform)
        // For example, if Platform.from yields DEALER_COM, the order becomes DEALER_COM,
        // TEAM_VELOCITY, DEALER_INSPIRE, OTHER, PORSCHE.
        if (known != null && known != Platform.OTHER) {
            order.remove(known)
            order.add(0, known)
        } else if (vin.uppercase().startsWith("WP")) {
            order.clear()
            order.addAll(listOf(Platform.PORSCHE, Platform.TEAM_VELOCITY, Platform.DEALER_COM, Platform.DEALER_INSPIRE, Platform.OTHER))
        }

        for (p in order) {
            val result = when (p) {
                Platform.TEAM_VELOCITY -> readTeamVelocity(vin, base)
                Platform.DEALER_COM -> readDealerCom(vin, base)
                Platform.PORSCHE -> readPorsche(vin, base)
                Platform.DEALER_INSPIRE -> readDealerInspire(vin, base)
                Platform.OTHER -> readFromSitemap(vin, base)
                // DEALER_ON enters the order only as the known platform moved to the front, and it
                // shares the sitemap reader.
                Platform.DEALER_ON -> readFromSitemap(vin, base)
            }
            // An empty result counts as a miss, so the next platform is tried.
            if (result != null && !result.isEmpty()) return result
            // Stop once the site's own platform has been tried without success
            if (platform.isNotEmpty() && p.raw == platform) return null
        }
        return null
    }

    suspend fun detect(site: String): String {
        val base = normalize(site)
        if (base.isEmpty()) return ""
        val ruled = RemoteRules.platformFor(base)
        if (ruled.isNotEmpty()) return ruled
        return withPage { page -> detectPlatform(page, base) } ?: ""
    }

    suspend fun findVIN(vin: String, website: String, platform: String = ""): String? {
        val base = normalize(website)
        if (base.isEmpty() || vin.isEmpty()) return null
        // detect runs only when no platform is passed, and unrecognized values reach the else
        // branch.
        val p = platform.ifEmpty { detect(base) }
        return when (Platform.from(p)) {
            Platform.TEAM_VELOCITY -> teamVelocityVIN(vin, base)
            Platform.DEALER_COM -> dealerComVIN(vin, base)
            else ->
                // Any other platform: try Team Velocity, then Dealer.com
                teamVelocityVIN(vin, base) ?: dealerComVIN(vin, base)
        }
    }

    /*
     * Resolves a dealer's stock number to a VIN on two kinds of dealer sites, and reads a car's
     * services by VIN through a browser page. Team-velocity lookups fetch listing HTML and scan it
     * with vinNear, while dealer.com lookups read JSON inventory pages and match them with stockHit.
     * Page fetches in both lookups run in parallel inside coroutineScope, and the first match in list
     * order wins. The readers return the first non-empty result they find, trying the dealer.com feed
     * before an in-browser search.
     */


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
        return teamVelocityVinSearch(models, this, base, stock)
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
            val r = withPage { page -> loadTeamVelocity(page, url, vin) }
            if (r != null && !r.isEmpty()) return r
        }
        return null
    }

    private suspend fun readDealerCom(vin: String, base: String): Result? {
        readDealerComFeed(vin, base)?.let { return it }
        // Without a feed hit, search the site itself in the browser.
        val searchURL = "$base/all-inventory/index.htm?search=${vin.uppercase()}"
        return withPage { page -> readDealerComDetails(page, searchURL, vin, base) }
    }

    /*
     * Finds one car by VIN on a Porsche dealer's inventory site and turns its listing into a Result.
     * readPorsche first settles on a .porsche.com host, trying the redirect target, then a name-based
     * guess, then a browser visit, and returns null if none works. It then pages through the approved,
     * used and new searches, switching to WebView rendering when plain HTTP yields no cars, and on a
     * VIN hit fills a Result and reads equipment from the vehicle page.
     */

    /**
     * Choose the entry that is actually this car.
     *
     * Matches on VIN. Returns null rather than guessing: claiming "this is your car"
     * when it isn't is worse than showing nothing, so the whole point of this
     * function is to refuse the wrong car.
     */
    fun pick(cars: List<JSONObject>, vin: String): JSONObject? =
        cars.firstOrNull { it.optString("vin", "").uppercase(Locale.ROOT) == vin }

    private suspend fun readPorsche(vin: String, url: String): Result? {
        // base is rewritten by each step below; each later step runs only while base still lacks
        // ".porsche.com".
        var base = url
        // The site URL is usually served by the dealer, not by Porsche.
        // Follow the dealer's own link when it leads to a Porsche site.
        if (!base.contains(".porsche.com")) {
            Http.browserGet(base)?.let { p ->
                val host = hostOf(p.finalUrl)
                if (host.endsWith(".porsche.com")) base = "https://$host"
            }
        }
        if (!base.contains(".porsche.com")) {
            // Dealer sites are often named after the dealership: www.exampleporsche.com → example.porsche.com.
            val slug = hostOf(base)
                .replace("www.", "").split(".").firstOrNull()
                ?.replace("porsche", "")?.filter { it.isLetterOrDigit() }.orEmpty()
            if (slug.isNotEmpty()) base = "https://$slug.porsche.com"
        }
        // Still no Porsche site: open the dealer page in a browser and see where it lands.
        if (!base.contains(".porsche.com")) {
            // This navigates the original url, because base may by now hold a rewritten
            // non-Porsche value.
            withPage { page -> page.readPorschePage(url) }?.let { base = it }
        }
        if (!base.contains(".porsche.com")) return null   // no Porsche inventory site found.

        val inventory = base
        // Uppercasing here lets a lowercase VIN match listings, since each listing's VIN is
        // uppercased too.
        val target = vin.uppercase(Locale.ROOT)
        var useWebView = false

        // Walk every condition: we don't know which one holds the car until we find its VIN.
        for (cond in listOf("porsche_approved", "used", "new")) {
            // At most 14 pages per condition, so at most 42 search requests overall.
            for (page in 1..14) {
                // Page 1 carries no page parameter; page 3 adds "&page=3".
                val pg = if (page == 1) "" else "&page=$page"
                val u = "${inventory}/en/inventory/porsche/search?condition=$cond$pg"
                var html = ""
                if (!useWebView) Http.browserGet(u)?.let { html = it.body }
                var c = porscheCars(html)
                // WebView is tried only on page 1 or once it is already in use, so an empty HTTP
                // page later ends that condition.
                if (c.isEmpty() && (page == 1 || useWebView)) {
                    // Plain HTTP can fail to reach the inventory pages; a WebView render
                    // recovers them, and once it has, later pages are read the same way.
                    htmlViaWebView(u)?.let { rendered ->
                        html = rendered
                        c = porscheCars(rendered)
                        // If a later render finds no cars, WebView mode switches off and the check
                        // below breaks out of this condition.
                        useWebView = c.isNotEmpty()
                    }
                }
                // An empty page means this condition has no more listings, so the search moves to
                // the next condition.
                if (c.isEmpty()) break

                val hit = c.firstOrNull { it.optString("vehicleIdentificationNumber", "").uppercase(Locale.ROOT) == target }
                if (hit != null) {
                    val r = Result()
                    r.exterior        = hit.optString("color", "")
                    r.interior        = hit.optString("vehicleInteriorColor", "")
                        .replace("Standard Interior In ", "")
                        .replace("Standard Interior in ", "")
                    val odo = hit.optJSONObject("mileageFromOdometer")
                    if (odo != null) {
                        val miles = digitsOnly(odo.opt("value")?.toString() ?: "")
                        // Odometer values of 50 or less, or values that do not parse, leave
                        // r.miles unset.
                        if ((miles.toIntOrNull() ?: 0) > 50) r.miles = miles
                    }
                    // A one-owner car is a real thing a seller would say.
                    if (hit.optInt("numberOfPreviousOwners", -1) == 1) r.features += "It's a one-owner car."

                    // Vehicle photos: an array of URLs or a single one.
                    when (val img = hit.opt("image")) {
                        is JSONArray -> r.photos = stringsOf(img)
                        is String -> r.photos = listOf(img)
                    }
                    // Only a hit found in the porsche_approved search counts as certified.
                    r.certified = cond == "porsche_approved"
                    if (r.certified) r.features += "It's Certified Pre-Owned through Porsche Approved, so it comes with the factory-backed warranty."

                    // The option list comes from the vehicle page, so read that too.
                    val link = hit.optJSONObject("offers")?.optString("url", "") ?: ""
                    // Equipment is read before returning so the Result carries the options;
                    // listings without an offers url skip it.
                    if (link.isNotEmpty()) readPorscheEquipment(link, vin, r)
                    return r
                }
                // A full page might have a next one; a short page is all of them.
                if (c.size < 10) break
            }
        }
        // Reached only when no condition's pages contained the VIN.
        return null
    }



    // First sitemap <loc> containing this VIN, else null. Does not require the site
    // to be dealer.com. Reads at most 8 sitemaps and follows up to 6 child sitemaps each.
    private suspend fun sitemapLink(vin: String, base: String): String? {
        val v = vin.lowercase()
        // The queue starts with three common sitemap paths and is worked in first-in, first-out
        // order, so top-level sitemaps are read before any child sitemaps.
        val queue = ArrayDeque<String>(listOf("$base/sitemap.xml", "$base/sitemap_index.xml", "$base/inventory-sitemap.xml"))
        val visited = LinkedHashSet<String>()
        var fetched = 0
        val inv = Regex("inventory|vehicle|used|new|vdp", RegexOption.IGNORE_CASE)

        // Only successful fetches count toward the limit of 8, so failed URLs don't use it up, and
        // the visited set keeps cyclic sitemap references from looping.
        while (queue.isNotEmpty() && fetched < 8) {
            val loc = queue.removeFirst()
            if (loc in visited) continue
            visited.add(loc)
            val xml = fetchText(loc) ?: continue
            fetched++
            val all = sitemapLocs(xml)
            // The match is a case-insensitive substring test against the lowercased VIN, and the
            // loc is returned with its original case.
            all.firstOrNull { it.lowercase().contains(v) }?.let { return it }
            // Follow child sitemaps, preferring inventory-looking ones.
            val children = all.filter { it.lowercase().endsWith(".xml") }
            // Child sitemaps whose URLs match the inventory pattern go first, each group keeps its
            // order, and only the first 6 are queued per sitemap.
            val ranked = children.filter { inv.containsMatchIn(it) } + children.filterNot { inv.containsMatchIn(it) }
            queue.addAll(ranked.take(6))
        }
        return null
    }

    // Pull dealer.com's siteId ("siteId":"...") out of a dealer page, cached per base.
    // Returns null if no siteId is found.
    private suspend fun dealerComSiteId(base: String): String? {
        val cacheKey = "ddcSiteId:$base"
        // A cached empty string counts as a miss, so the lookup runs again.
        Cache.store.getString(cacheKey)?.let { if (it.isNotEmpty()) return it }

        // Try both the www. and the bare host variant.
        val bare = base.replace("://www.", "://")              // strip www.
        val candidates = listOf(bare.replace("://", "://www."), bare)   // www. first
        for (c in candidates) {
            val body = Http.browserGet(c)?.body ?: continue
            // Only the first "siteId" match in the page body is used.
            val id = Regex("\"siteId\"\\s*:\\s*\"([^\"]+)\"").find(body)?.groupValues?.get(1)
            if (!id.isNullOrEmpty()) {
                Cache.store.putString(cacheKey, id)
                // The id is also cached under the candidate host, and when that host differs from
                // base it is recorded as base's canonical host.
                Cache.store.putString("ddcSiteId:$c", id)
                if (c != base) Cache.store.putString("canon:$base", c)   // host that worked
                return id
            }
        }
        return null
    }

    // Load one inventory page, trying the www. and the bare host variant;
    // the variant that works is cached per base.
    internal suspend fun dealerComPage(base: String, siteId: String, start: Int, model: String? = null): DdcPage? {
        val cached = Cache.store.getString("ddcBase:$base")
        // Once a host is cached, the other variant is not probed, and a failure there returns
        // null.
        if (cached != null && cached.isNotEmpty()) return dealerComPost(cached, siteId, start, model)
        val bare = base.replace("://www.", "://")              // strip www.
        val candidates = listOf(bare.replace("://", "://www."), bare)   // www. first
        for (c in candidates) {
            // A null page covers any failure: no response, a non-200 status, a missing inventory
            // array or unparseable JSON.
            val page = dealerComPost(c, siteId, start, model) ?: continue        // try next candidate if this one fails
            Cache.store.putString("ddcBase:$base", c)
            return page
        }
        return null
    }

    private suspend fun dealerComPost(base: String, siteId: String, start: Int, model: String? = null): DdcPage? {
        val params = JSONObject()
        // "start" is left out for the first page, and numeric parameters are sent as strings.
        if (start > 0) params.put("start", start.toString())
        if (model != null) params.put("search", JSONArray().put(model))
        val body = JSONObject()
            .put("siteId", siteId)
            .put("locale", "en_US")
            .put("device", "DESKTOP")
            .put("pageAlias", "INVENTORY_LISTING_DEFAULT_AUTO_ALL")
            .put("inventoryParameters", params)
            .put("preferences", JSONObject().apply {
                put("pageSize", "100")
                // With a search, list both new and used inventory.
                if (model != null) put("listing.config.id", "auto-new,auto-used")
            })
        val r = Http.request(
            url = "$base/api/widget/ws-inv-data/getInventory",
            method = "POST",
            headers = mapOf("Content-Type" to "application/json", "User-Agent" to UA_MAC),
            body = body.toString(), timeoutMs = 12_000,
        )
        if (r == null || r.code != 200) return null
        return try {
            val obj = JSONObject(r.body)
            val inv = obj.optJSONArray("inventory") ?: return null
            val cars = (0 until inv.length()).mapNotNull { inv.optJSONObject(it) }
            // If pageInfo or totalCount is missing, the total falls back to the number of cars on
            // this page.
            val total = obj.optJSONObject("pageInfo")?.optInt("totalCount", cars.size) ?: cars.size
            DdcPage(total, cars)
        } catch (e: Exception) { null }
    }

    // Valid VIN whose 9th character matches the computed check digit.
    private fun realVIN(v: String): Boolean {
        if (!VinDecoder.isValidVIN(v)) return false
        // The letters I, O and Q have no entry, so a VIN containing them fails the check.
        val vals = mapOf(
            'A' to 1, 'B' to 2, 'C' to 3, 'D' to 4, 'E' to 5, 'F' to 6, 'G' to 7, 'H' to 8,
            'J' to 1, 'K' to 2, 'L' to 3, 'M' to 4, 'N' to 5, 'P' to 7, 'R' to 9,
            'S' to 2, 'T' to 3, 'U' to 4, 'V' to 5, 'W' to 6, 'X' to 7, 'Y' to 8, 'Z' to 9,
        )
        // The weight at index 8 is 0, so the check digit itself adds nothing to the sum.
        val w = intArrayOf(8, 7, 6, 5, 4, 3, 2, 10, 0, 9, 8, 7, 6, 5, 4, 3, 2)
        var sum = 0
        for (i in 0 until 17) {
            val c = v[i]
            val n = if (c.isDigit()) c - '0' else vals[c] ?: return false
            sum += w[i] * n
        }
        val r = sum % 11
        // A remainder of 10 must match 'X', while a remainder of 3, for example, must match '3'.
        return v[8] == (if (r == 10) 'X' else '0' + r)
    }


    /*
     * Collects up to a requested number of vehicle VINs from a dealer website. It first tries a
     * platform API page, then walks sitemap files, and then scrapes inventory pages, stopping each
     * stage once enough candidates are found. Every candidate goes through one local add helper, which
     * uppercases it, validates it and stores it in an ordered set, so the stages share one pool
     * without duplicates. The result is an even sample across that pool.
     */


    // ── VIN Sampling ──

    /** Pull a sample of VINs from a dealer's site.
     *
     *  Strategy:
     *    1. If Dealer.com (or the platform is unknown), hit one API page.
     *    2. If that isn't enough, walk sitemap.xml and sitemap index files
     *       at the website root and pull VINs out of the listed URLs.
     *    3. Fall back to inventory pages and regex-extract any 17-char
     *       VIN strings we find.
     */
    suspend fun sampleVINs(website: String, platform: String, limit: Int): List<String> {
        val base = normalize(website)
        if (base.isEmpty()) return emptyList()
        /**
         * Insertion order is kept, so the final even sample is deterministic, and duplicates found
         * by several stages count once.
         */
        val found = LinkedHashSet<String>()
        /**
         * This character class leaves out I, O and Q, which never appear in VINs.
         */
        val vinRx = Regex("[A-HJ-NPR-Z0-9]{17}")

        // Keeps a candidate only if it passes the real-VIN check
        fun add(raw: String) {
            // Uppercasing first lets lowercase and uppercase copies of one VIN merge into a single
            // entry.
            val v = raw.uppercase()
            if (realVIN(v)) found.add(v)
        }

        // Dealer.com gives us VINs directly via the API
        val kind = if (platform.isEmpty()) detect(base) else platform
        /**
         * An empty platform still tries the API, so an unknown site gets one chance at direct
         * VINs.
         */
        if (kind == Platform.DEALER_COM.raw || kind.isEmpty()) {
            val siteId = dealerComSiteId(base)
            if (siteId != null) {
                dealerComPage(base, siteId, 0)?.cars?.forEach { car ->
                    add(car.optString("vin", ""))
                }
            }
        }
        if (found.size < limit) {
            // Walk sitemap.xml and sitemap index files, pulling VINs out
            // of every listed URL. At most 8 sitemaps are fetched.
            val queue = ArrayDeque(listOf(base + "/sitemap.xml",
                                          base + "/sitemap_index.xml",
                                          base + "/inventory-sitemap.xml"))
            val seen = mutableSetOf<String>()
            var fetched = 0
            // The loop overshoots on purpose to widen the sample; with limit 10 it stops at 30
            // VINs or 8 fetched sitemaps.
            while (queue.isNotEmpty() && fetched < 8 && found.size < limit * 3) {
                val url = queue.removeFirst()
                // This guards against sitemaps that list each other or repeat a URL.
                if (!seen.add(url)) continue
                val xml = fetchText(url) ?: continue
                // Only fetches that return text count against the budget of 8.
                fetched++
                val locs = xml.split("<loc>").drop(1).map {
                    it.substringBefore("</loc>").trim()
                }
                // Enqueue child sitemaps (look like nested .xml index pages)
                val childAfter = locs.filter { u ->
                    val l = u.lowercase()
                    l.endsWith(".xml")
                }
                // Prioritize likely-inventory child sitemaps and cap each
                // parent's fan-out so one large index doesn't use up the
                // whole fetch budget.
                val inv = Regex("inventory|vehicle|used|new|vdp", RegexOption.IGNORE_CASE)
                val childSitemaps = childAfter.filter { inv.containsMatchIn(it) } +
                    childAfter.filter { !inv.containsMatchIn(it) }
                queue.addAll(childSitemaps.take(6))
                locs.forEach { u ->
                    vinRx.findAll(u.uppercase()).forEach { m ->
                        add(m.value)
                    }
                }
            }
            // Fall back to common inventory pages and scan their HTML for VINs.
            if (found.size < limit) {
                for (path in listOf("/new-inventory/index.htm", "/used-inventory/index.htm",
                                    "/new-vehicles/", "/used-vehicles/",
                                    "/inventory/new", "/inventory/used",
                                    "/searchnew.aspx", "/searchused.aspx")) {
                    // With limit 10, scraping stops once 20 VINs are found.
                    if (found.size >= limit * 2) break
                    val html = withPage { page -> page.sampleVinsHtmlPage(base, path) } ?: continue
                    vinRx.findAll(html.uppercase()).forEach { m ->
                        add(m.value)
                    }
                }
            }
        }
        // Return at most `limit` VINs, sampled evenly across the set
        // rather than taking the first N.
        val all = found.toList()
        if (all.size <= limit) return all
        /**
         * With 25 found and limit 10, the indices are 0,2,5,7,10,12,15,17,20,22. These are
         * strictly increasing and below the size, so no VIN repeats.
         */
        return (0 until limit).map { all[(it * all.size) / limit] }
    }

    /*
     * Looks up one vehicle by VIN on a dealer website and builds a Result from it. The feed path tries
     * a VIN-filtered first page, then an unfiltered one, then fetches the remaining pages in parallel.
     * It fills the Result from the car's attributes, its equipment specifications and the included
     * options on its vehicle page. The other two paths only locate a vehicle page, through an
     * inventory search or the sitemap, and pass it to readGenericVDP. readSpec and dealerComIncluded
     * write into or feed the Result while it is being built.
     */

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
            car = pickFromFeed((step until minOf(p.total, 3000) step step).toList(), base, siteId, target)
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
        }.takeIf { !it.isEmpty() || it.photos.isNotEmpty() }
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
        withPage { page -> app.obnovio.services.findLink(page, url, vin, pattern) }

    /** Reads the vehicle page that the sitemap lists for this VIN. */
    private suspend fun readFromSitemap(vin: String, base: String): Result? {
        // Returns null when the sitemap gives no page for this VIN.
        val vdp = sitemapLink(vin, base) ?: return null
        return readGenericVDP(vdp, vin)
    }

    /*
     * Reads dealer web pages to identify vehicles. It fetches page bodies with a fixed mobile Chrome
     * User-Agent, pulls URLs out of sitemap XML, and navigates a page object before handing it to page
     * readers. Its companion helpers are stateless string functions that locate a VIN near a
     * stock-number label or read a labelled value.
     */

    // Returns the page body on HTTP 200, otherwise null.
    private suspend fun fetchText(url: String): String? {
        // A null response returns null before the status check; the request times out after 12
        // seconds.
        val r = Http.request(
            url,
            headers = mapOf(
                "User-Agent" to "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36"
            ),
            timeoutMs = 12000,
        ) ?: return null
        return if (r.code == 200) r.body else null
    }

    // Pulls every <loc> value out of a sitemap, unescaping &amp; and &#x2B;.
    private fun sitemapLocs(xml: String): List<String> =
        xml.split("<loc>").drop(1)
            .map { it.substringBefore("</loc>") }
            .map { it.replace("&amp;", "&").replace("&#x2B;", "+").trim() }

    /**
     * Navigation runs before readVdpPage, so the reader sees the loaded page; withPage supplies
     * the page and returns the block's result.
     */
    private suspend fun readGenericVDP(url: String, vin: String) = withPage { page -> page.readGenericVdpPage(url, vin, this) }

    private suspend fun readPorscheEquipment(url: String, vin: String, r: Result) = withPage { page -> page.readPorscheEquipmentPage(url, this, vin, r) }


    /// One page of DDC search results: the total count and the cars on it.
    class DdcPage(val total: Int, val cars: List<JSONObject>)


    /**
     * PHOTOS_JS ranks images in three tiers. First come ld+json images of objects whose VIN is
     * empty or equal to the target, then HTML URLs containing the VIN, then HTML URLs on listed
     * image hosts; three or more VIN hits drop the host tier. Only the first 400 regex matches are
     * scanned. URLs are deduplicated by a key that strips the query and size tokens, so
     * 'a_640x480.jpg' and 'a-1024x768.jpg' count once. Logos, icons, svg and gif files are
     * filtered out, finder URLs lacking a trailing number get '/960', a lone result without the
     * VIN is discarded, and at most 24 return.
     */
    companion object {

        /**
         * Same text as the FIXED entry for 'leatherette'. FIXED and WORDING repeat such sentences
         * as literals, so editing this constant changes neither table. The two tables also
         * disagree on some names: an exact 'sunroof' gives 'It has a sunroof.' while FIXED gives
         * the moonroof sentence, and 'tow hitch' and '360 camera' differ likewise.
         */
        private const val FAUX = "The seats are a premium leatherette, soft and easy to care for."
        /**
         * Matches FIXED's front, driver and general heated-seat entry and WORDING's 'heated
         * seats'. Rear heated seats have their own earlier FIXED sentence, and 'heated rear seats'
         * does not contain 'heated seats', so those two keywords never hit the same name.
         */
        private const val HEATED = "It has heated seats."
        /**
         * FIXED gives this for 'leather seats', 'leather upholstery', 'leather seat trim' and
         * 'leather-appointed'. WORDING gives it for the first two names. The generic leather entry
         * sits after the specific upholstery entries in FIXED.
         */
        private const val LEATHER = "It has leather seats."
        /**
         * Equals FIXED's sentence for any name containing 'massage'; WORDING has no exact entry
         * for it.
         */
        private const val MASSAGE = "The seats even have a massage function."
        /**
         * FIXED matches three spellings of this material, hyphenated, spaced and joined, so each
         * of them, lowercased, reaches this same sentence.
         */
        private const val MBTEX = "The seats are MB-Tex, soft and easy to care for."
        /**
         * 'memory seat' is a substring of 'memory seats', so both FIXED's keyword and WORDING's
         * exact 'memory seats' lead to this sentence.
         */
        private const val MEMORY = "Memory seats remember your settings."
        /**
         * FIXED's keyword for this sentence is one word, so any name containing it falls under
         * this entry, whatever else the name says about the seats.
         */
        private const val NAPPA = "It has Nappa leather, the really soft stuff."
        /**
         * Ends with the same clause as the two other synthetic-upholstery sentences; only the
         * material name tells the three apart.
         */
        private const val SENSATEC = "The seats are SensaTec, soft and easy to care for."
        /**
         * FIXED sends both 'cooled seats' and 'ventilated' here, and WORDING maps 'ventilated
         * seats' and 'cooled seats' to it too, so the phrasing is the same whichever table
         * resolves the name.
         */
        private const val VENT = "It has ventilated seats to keep you cool."
        /**
         * Same text as FIXED's last brand-specific upholstery entry, which sits just before the
         * generic leatherette and leather entries.
         */
        private const val VERNASCA = "It has Vernasca leather seats."

        // Section headings on Porsche equipment lists
        val PORSCHE_HEADINGS = setOf(
            "Exterior", "Interior", "Audio / Communication", "Comfort and assistance systems", "Wheels",
            "Packages", "Engine, transmission and chassis", "Lights and vision", "Seats", "Standard",
            "Safety and security", "Transmission", "Infotainment", "Chassis", "Equipment \"base\"",
            "Individual", "Porsche Exclusive Manufaktur", "Comfort", "Assistance systems", "Lighting",
            "Climate", "Storage", "Technical Data",
        )

        /**
         * Returns a JSON array of the trimmed text of every element under body that has no child
         * elements. It skips SCRIPT, STYLE, NOSCRIPT and svg tags in any case, and any text of one
         * character or less. Text beside child elements is lost: for '<p>Heated <b>seats</b></p>'
         * only 'seats' comes back, because the p has a child. Order follows the document and
         * duplicates are kept. The Kotlin '\$' yields a literal '$', so the tag regex is anchored
         * at both ends.
         */
        const val LEAVES_JS =
            "JSON.stringify([...document.body.querySelectorAll('*')].filter(function(e){\n" +
            "  return e.childElementCount===0 && !/^(SCRIPT|STYLE|NOSCRIPT|svg)\$/i.test(e.tagName) && e.textContent.trim().length>1;\n" +
            "}).map(function(e){ return e.textContent.trim(); }))"

        /** Collects the text of every <script type="application/ld+json"> block as a JSON array. */
        const val LD_JS =
            "JSON.stringify([].slice.call(document.querySelectorAll('script[type=\"application/ld+json\"]'))" +
            ".map(function(s){return s.textContent;}))"

        // Reports "dealercom" if DDC is present, the page size, and a site-type tag (tv, di, do), separated by '|'
        const val DETECT_JS =
            "(window.DDC ? 'dealercom' : '') + '|' + document.documentElement.outerHTML.length + '|' + " +
            "(document.documentElement.outerHTML.indexOf('/viewdetails/') > -1 || " +
            "document.documentElement.outerHTML.indexOf('secureoffersites') > -1 ? 'tv' : " +
            "(/dealerinspire/i.test(document.documentElement.outerHTML) ? 'di' : " +
            "(/dealeron|dlron\\.us/i.test(document.documentElement.outerHTML) ? 'do' : '')))"

        // Looks up the vehicle with VIN __VIN__ in the DDC data layer
        const val DDC_SEARCH_JS =
            "(function(){ var v=(window.DDC&&DDC.dataLayer&&DDC.dataLayer.vehicles)||[];\n" +
            "  for (var i=0;i<v.length;i++){ if((v[i].vin||'').toUpperCase()=='__VIN__'){ var x=v[i];\n" +
            "    return JSON.stringify({ext:x.exteriorColor||'',int:x.interiorColor||'',odo:String(x.odometer||''),\n" +
            "      stock:x.stockNumber||'',cert:!!x.certified,link:x.link||'',trim:x.trim||'',imgs:(x.images||[]).map(function(i){return (i&&i.uri)||i;}).filter(function(u){return typeof u==='string';}).slice(0,24)}); } }\n" +
            "  return window.DDC ? (v.length ? 'none' : '') : 'nodcc'; })()"

        // Image URLs of the first vehicle in the DDC data layer
        const val DDC_GALLERY_JS =
            "(function(){var v=((window.DDC&&DDC.dataLayer&&DDC.dataLayer.vehicles)||[])[0]||{}; " +
            "return JSON.stringify((v.images||[]).map(function(i){return (i&&i.uri)||i;})" +
            ".filter(function(u){return typeof u==='string';}).slice(0,24));})()"

        // First link containing both __VIN__ and __PATTERN__
        const val FIND_LINK_JS =
            "(function(){ var v='__VIN__'; var a=[].slice.call(document.querySelectorAll('a'));\n" +
            "  for (var i=0;i<a.length;i++){ var h=(a[i].href||'').split('?')[0]; if(h.toLowerCase().indexOf(v)>-1 && h.indexOf('__PATTERN__')>-1) return h; }\n" +
            "  return document.readyState=='complete' && document.querySelectorAll('a').length>50 ? 'none' : ''; })()"

        // Collects up to 24 vehicle photo URLs from ld+json data and the page HTML
        const val PHOTOS_JS =
            "(function(v){\n" +
            "  var ld=[], vinHits=[], others=[], seen={};\n" +
            "  function clean(u){ if(!u||typeof u!=='string') return ''; u=u.trim().split(' ')[0].replace(/&amp;/g,'&');\n" +
            "    if(u.indexOf('//')===0) u='https:'+u; if(!/^https?:/i.test(u)) return '';\n" +
            "    if(/\\.(svg|gif)(\\?|\$)/i.test(u) || /logo|icon|sprite|badge|placeholder|spinner|blank|carfax|autocheck|sticker|oem-|banner|thumb|getlibraryimage|secureoffersites|dealerlogo/i.test(u)) return '';\n" +
            "    return u; }\n" +
            "  function key(u){ return u.split('?')[0].replace(/[_-]?\\d{2,4}x\\d{2,4}/g,'').toLowerCase(); }\n" +
            "  function add(list,u){ u=clean(u); if(!u) return; var k=key(u); if(seen[k]) return; seen[k]=1; list.push(u); }\n" +
            "  [].slice.call(document.querySelectorAll('script[type=\"application/ld+json\"]')).forEach(function(s){\n" +
            "    try{ var j=JSON.parse(s.textContent); var objs=Array.isArray(j)?j:[j].concat(j['@graph']||[]);\n" +
            "      objs.forEach(function(o){ if(!o) return; var id=(o.vehicleIdentificationNumber||'').toUpperCase(); if(id && id!==v) return;\n" +
            "        var im=o.image; if(typeof im==='string') add(ld,im); else if(Array.isArray(im)) im.forEach(function(x){ add(ld, typeof x==='string'?x:(x&&(x.url||x.contentUrl))); }); else if(im) add(ld, im.url||im.contentUrl); }); }catch(e){} });\n" +
            "  var html=document.documentElement.outerHTML, re=/https?:\\/\\/[^\"'\\s()<>]+?\\.(?:jpe?g|webp|png)(?:\\?[^\"'\\s()<>]*)?/gi, m;\n" +
            "  var hosts=/(pictures\\.dealer\\.com|images\\.dealer\\.com|inventory|vehicle-?photos|vehicle-?images|dealerinspire|dealereprocess|homenetiol|dealerimages|imagescdn|izmocars|dealerphotos|photomanager|liquidmotors|cdn\\.porsche|pics|photos)/i;\n" +
            "  var n=0; while((m=re.exec(html)) && n<400){ n++; var u=m[0]; if(v && u.toUpperCase().indexOf(v)>-1) add(vinHits,u); else if(hosts.test(u)) add(others,u); }\n" +
            "  var pre=/https:\\/\\/images(?:\\.product)?\\.finder\\.porsche\\.com\\/[0-9a-f-]{36}(?:\\/\\d+)?/g; while((m=pre.exec(html))){ var pu=m[0]; if(!/\\/\\d+\$/.test(pu)) pu+='/960'; add(others,pu); }\n" +
            "  var out = ld.concat(vinHits.length>=3 ? vinHits : vinHits.concat(others));\n" +
            "  // One lone picture that isn't tied to this VIN is almost always the dealer's logo or a placeholder.\n" +
            "  if(out.length===1 && out[0].toUpperCase().indexOf(v)<0) out=[];\n" +
            "  return JSON.stringify(out.slice(0,24));\n" +
            "})('__VIN__')"

        // ── Feature translation ──────────────────────────────────────────────
        // Raw dealership feature names → a one-sentence spoken phrasing.
        private val FIXED: List<Pair<List<String>, String>> = listOf(
            listOf("ceramic") to "It has ceramic brakes, so it stops like a race car.",
            listOf("air suspension", "airmatic", "active suspension", "adaptive air") to "Air suspension, so it rides like a dream.",
            listOf("adaptive suspension", "adaptive damping", "magnetic ride") to "Adaptive suspension reads the road and adjusts on the fly.",
            listOf("rear-axle steering", "rear axle steering", "rear-wheel steering") to "Rear-axle steering makes it super nimble.",
            listOf("massage") to "The seats even have a massage function.",
            listOf("cooled seats", "ventilated") to "It has ventilated seats to keep you cool.",
            listOf("heated rear seats") to "Even the rear seats are heated.",
            listOf("heated front seats", "heated seats", "heated driver seat") to "It has heated seats.",
            listOf("heated steering") to "It has a heated steering wheel.",
            listOf("seat memory", "memory seat", "seats memory") to "Memory seats remember your settings.",
            listOf("nappa") to "It has Nappa leather, the really soft stuff.",
            listOf("alcantara") to "Leather and Alcantara inside, just like a race car.",
            listOf("dinamica") to "Dinamica microsuede inside, super grippy and sporty.",
            listOf("mb-tex", "mb tex", "mbtex") to "The seats are MB-Tex, soft and easy to care for.",
            listOf("sensatec") to "The seats are SensaTec, soft and easy to care for.",
            listOf("vernasca") to "It has Vernasca leather seats.",
            listOf("leatherette", "softex") to "The seats are a premium leatherette, soft and easy to care for.",
            listOf("leather seats", "leather upholstery", "leather seat trim", "leather-appointed") to "It has leather seats.",
            listOf("racing shell", "sport seats", "sports seats") to "Check out these sport seats.",
            listOf("panoramic", "panorama") to "It has a panoramic glass roof.",
            listOf("dual moonroof", "moonroof", "sunroof") to "It has a moonroof.",
            listOf("head-up", "heads-up", "head up display") to "The head-up display puts your speed right on the windshield.",
            listOf("virtual cockpit", "digital cockpit", "mbux", "digital instrument") to "The digital cockpit puts everything right in front of you.",
            listOf("navigation") to "It has built-in navigation.",
            listOf("carplay/android auto", "carplay and android auto", "carplay & android auto") to "It has Apple CarPlay and Android Auto.",
            listOf("apple carplay", "smartphone interface", "smart device integration") to "It has Apple CarPlay.",
            listOf("garage door transmitter", "garage door opener", "homelink") to "It has a built-in garage door opener.",
            listOf("wifi", "wi-fi") to "It has a Wi-Fi hotspot built in.",
            listOf("wireless charging", "wireless phone charging", "wireless charging pad") to "Wireless phone charging right in the console.",
            listOf("ambient lighting") to "Ambient lighting sets the mood at night.",
            listOf("adaptive cruise", "distronic") to "Adaptive cruise control keeps your distance on the freeway.",
            listOf("blind spot", "blind-spot") to "Blind-spot monitoring lights up in the mirrors.",
            listOf("surround view", "360-degree", "360 camera", "360° camera", "parking camera front", "top view camera", "surround camera") to "It has cameras all around for parking.",
            listOf("hands-free liftgate", "power liftgate", "power tailgate") to "It has a power liftgate.",
            listOf("parking sensors", "park assist", "park distance") to "Parking sensors make tight spots easy.",
            listOf("third row", "3rd row") to "Here's the third row. Room for the whole crew.",
            listOf("soft close", "soft-close") to "The doors soft-close on their own.",
            listOf("night vision") to "It even has night vision.",
            listOf("tow hitch", "trailer hitch", "towing package") to "It's ready to tow.",
            listOf("power running board") to "Power running boards drop down when you open the door.",
            listOf("bilstein") to "Off-road suspension with Bilstein shocks.",
            listOf("locking rear differential", "locking differential", "rear locker") to "It has a locking rear differential for when it gets rough.",
            listOf("crawl control") to "Crawl Control handles the throttle and brakes off-road, so you just steer.",
            listOf("skid plate") to "Skid plates protect the underside off-road.",
        )

        /**
         * Pairs map a lowercase spelling to its display form. A List keeps entry order and lets
         * the '&' and 'and' spellings of one name share one display value; one value is written in
         * all capitals. WORDING maps 'premium sound system' and 'premium audio system' to a
         * brandless sentence.
         */
        private val SOUND_BRANDS = listOf(
            "bang & olufsen" to "Bang & Olufsen", "bang and olufsen" to "Bang & Olufsen",
            "burmester" to "Burmester", "harman kardon" to "Harman Kardon",
            "bowers & wilkins" to "Bowers & Wilkins", "bose" to "BOSE",
            "mark levinson" to "Mark Levinson", "meridian" to "Meridian", "revel" to "Revel",
        )

    /**
     * Sent as the User-Agent header on every inventory POST.
     */
    private const val UA_MAC =
        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/18.0 Safari/605.1.15"

        /*
         * Turns scraped dealer listing text into short, spoken-style sentences about a vehicle. parse
         * pulls labelled values such as colour, mileage and stock number from the page lines, then gathers
         * the feature list from named sections in the page leaves, or from the lines after a KEY FEATURES
         * heading. goodFeatures maps each feature line to at most one sentence through an ordered chain of
         * checks: remote rules first, then hand-written cases, then the FIXED keyword table. A cleanup
         * pass then drops sentences that overlap, before DealerFacts.finish produces the final list.
         */

        /**
         * Each prepared item either hits one branch and moves on with continue, or falls through
         * to the next check, so branch order decides which sentence wins. The output keeps the
         * order in which sentences were first seen.
         */
        fun goodFeatures(items: List<String>): List<String> {
            // Keeps the output free of duplicates with a linear contains check. Identical
            // sentences reached from different keywords, such as tire pressure via "tpms" or "tire
            // pressure", appear only once.
            fun add(out: MutableList<String>, s: String) {
                if (!out.contains(s)) out.add(s)
            }

            val out = ArrayList<String>()
            // Set by the brand, "premium sound" and 10-or-more-speaker branches, and read only
            // after the loop.
            var premiumSound = false
            // The loop reads prepared.items, while finish later receives prepared.lines.
            val prepared = DealerFacts.prepare(items)
            for (raw in prepared.items) {
                val t = raw.replace("Â®", "®").trim()
                val l = t.lowercase(Locale.ROOT)
                // Lines of 90 characters or more are skipped before any rule is tried.
                if (t.length >= 90) continue
                // Runs before RemoteRules.skip and RemoteRules.features are read on every item.
                RemoteRules.loadCached()
                if (RemoteRules.skip.any { l.contains(it) }) continue
                val remote = RemoteRules.features.firstOrNull { f -> f.match.any { l.contains(it) } }
                // A matching remote feature wins over every local rule below, including the FIXED
                // table.
                if (remote != null) { add(out, remote.line); continue }
                // Taillights
                if (listOf("taillight", "tail light", "tail lamp", "taillamp", "rear lamp", "rear light", "rear combination lamp").any { l.contains(it) }) {
                    // "oled" is tested first because any line containing "oled" also contains
                    // "led". A taillight line with neither still hits the continue, so it adds
                    // nothing.
                    if (l.contains("oled")) add(out, "Around back, the taillights are OLED, so they look crisp and sharp at night.")
                    else if (l.contains("led")) add(out, "Around back, it has full LED taillights.")
                    continue
                }
                if (l.contains("diffuser")) { add(out, "The rear diffuser gives the back a sporty look."); continue }
                // For example, "Front Spoiler" is excluded here and falls through to the later
                // checks.
                if (l.contains("spoiler") && !l.contains("front spoiler")) { add(out, "It has a rear spoiler for a sportier look."); continue }
                // The three exhaust checks run in order: quad or "four " first, then dual without
                // "sport", then sport-style. So "Dual Sport Exhaust" skips the dual sentence and
                // lands on the sport one.
                if (l.contains("exhaust") && (l.contains("quad") || l.contains("four "))) { add(out, "Check out the quad tailpipes out back."); continue }
                if (l.contains("exhaust") && l.contains("dual") && !l.contains("sport")) { add(out, "Check out the dual tailpipes out back."); continue }
                if (l.contains("exhaust") && (l.contains("sport") || l.contains("performance") || l.contains("active") || l.contains("valve"))) { add(out, "It has a sport exhaust, so it sounds as good as it looks."); continue }
                val opener = listOf("liftgate", "tailgate", "trunk", "decklid", "deck lid")
                if (opener.any { l.contains(it) }) {
                    // The word is chosen as tailgate first, then trunk for "trunk" or any "deck",
                    // else liftgate.
                    val what = when { l.contains("tailgate") -> "tailgate"; l.contains("trunk") || l.contains("deck") -> "trunk"; else -> "liftgate" }
                    // Hands-free is tested before power, so "Hands-Free Power Liftgate" gives the
                    // hands-free sentence. An opener line with neither wording has no continue and
                    // falls through to the later checks.
                    if (l.contains("hands-free") || l.contains("hands free") || l.contains("kick") || l.contains("gesture") || l.contains("easy open")) {
                        add(out, "It has a hands-free $what. Just swing your foot under the bumper to open it."); continue
                    }
                    if (l.contains("power") || l.contains("automatic") || l.contains("electric")) {
                        add(out, if (what == "liftgate") "It has a power liftgate." else "It has a power $what."); continue
                    }
                }
                // drop(7) removes the 7-character "wheels:" label from the original-case text. For
                // example, "Wheels: 19in Alloy" becomes "Check out these 19in Alloy wheels."
                if (l.startsWith("wheels:")) { add(out, "Check out these " + t.drop(7).trim() + " wheels."); continue }
                val brand = SOUND_BRANDS.firstOrNull { l.contains(it.first) }
                if (brand != null) { add(out, "It has the ${brand.second} sound system."); premiumSound = true; continue }
                if (l.contains("premium sound") || l.contains("premium audio")) { premiumSound = true; continue }
                // The count must be the first word. "12 speakers" gives "It has a 12-speaker sound
                // system.", while "8 speakers" has no continue here and goes on to the later
                // checks.
                if (l.endsWith(" speakers")) {
                    val n = l.split(" ").firstOrNull()?.toIntOrNull()
                    if (n != null && n >= 10) { add(out, "It has a $n-speaker sound system."); premiumSound = true; continue }
                }
                if (l.startsWith("primary lcd size") || l.startsWith("touchscreen size") || l.startsWith("display size")) {
                    // Takes the first run of digits and dots after the label. For example,
                    // "touchscreen size: 10.25 in" parses to 10.25 and rounds to 10. Sizes under 7
                    // inches add nothing but still hit the continue.
                    val inches = l.dropWhile { !it.isDigit() }.takeWhile { it.isDigit() || it == '.' }.toDoubleOrNull()
                    if (inches != null && inches >= 7.0) add(out, "It has a ${Math.round(inches)}-inch center screen.")
                    continue
                }
                // Fancy headlight tech (laser, HD matrix, digital light) worth a line
                if (l.contains("laser") || l.contains("matrix") || l.contains("digital light")) {
                    // Built from the original-case text. For example, "Matrix LED Headlights"
                    // first becomes "Check out the Matrix LED Headlights headlights.", and the
                    // second replace turns that into "Check out the Matrix LED headlights."
                    val line = "Check out the $t headlights."
                        .replace("headlights headlights", "headlights")
                        .replace("Headlights headlights", "headlights")
                    add(out, line); continue
                }
                // Named packages worth a line
                if (l.contains("package") && !l.contains("package items") && t.length < 50 && !l.startsWith("show")) {
                    // For example, "Technology Package" becomes "It has the Technology Package."
                    add(out, "It has the $t.")
                    continue
                }
                // Only the first table entry whose keys appear in the line is used, through the
                // break. For example, "Reverse Parking Assist" matches the "parking assist" entry.
                for ((keys, sentence) in FIXED) {
                    if (keys.any { l.contains(it) }) {
                        // A "heated" hit on a line without "seat", such as a heated steering
                        // wheel, is passed over so the scan can try later entries.
                        if (sentence == "It has heated seats." && !l.contains("seat")) continue
                        add(out, sentence); break
                    }
                }
            }
            // Adds the generic line only when no brand or speaker-count sentence already mentions
            // a sound system.
            if (premiumSound && out.none { it.contains("sound system") }) add(out, "It has a premium sound system.")
            // None of the local branches produce the MB-Tex, SensaTec or leatherette sentences, so
            // in the shown code they can arrive only as remote rule lines. When a named material
            // is present, the generic leather and leatherette lines are dropped.
            if (out.contains(MBTEX) || out.contains(SENSATEC)) {
                out.remove(LEATHER)
                out.remove(FAUX)
            } else if (out.contains(LEATHER) && out.contains(FAUX)) {
                out.remove(LEATHER)
                out.remove(FAUX)
            }
            // Each line below keeps the more specific sentence and drops the broader one it
            // covers.
            if (out.contains("It has a panoramic glass roof.")) out.remove("It has a moonroof.")
            if (out.contains("It has Apple CarPlay and Android Auto.")) out.remove("It has Apple CarPlay.")
            if (out.contains("Leather and Alcantara inside, just like a race car.")
                || out.contains(NAPPA)) out.remove(LEATHER)
            // Runs after all removals, so combineSeats sees the reduced list.
            return DealerFacts.finish(combineSeats(out), prepared.lines)
        }

        /** Parse a fetched page's text into a Result. */
        fun parse(text: String, title: String, leaves: List<String> = emptyList()): Result {
            /** Read "X:" style lines into the value after the label. */
            fun after(lines: List<String>, label: String): String {
                // The label match is case-sensitive and uses only the first matching line. A
                // missing label gives an empty string, not null.
                val hit = lines.firstOrNull { it.startsWith(label) } ?: return ""
                return hit.substring(label.length).trim()
            }

            val r = Result()
            // Lines are trimmed and blank lines removed, so a label test sees the label at the
            // very start of the line.
            val lines = text.split("\n").map { it.trim() }.filter { it.isNotEmpty() }

            r.exterior = after(lines, "Exterior:")
            r.interior = after(lines, "Interior:")
            r.miles = digitsOnly(after(lines, "Mileage:"))
            // Falls back to a case-insensitive "MILEAGE:" line when the exact "Mileage:" label
            // found no digits.
            if (r.miles.isEmpty()) {
                lines.firstOrNull { it.uppercase(Locale.ROOT).startsWith("MILEAGE:") }
                    ?.let { r.miles = digitsOnly(it) }
            }
            lines.firstOrNull { it.uppercase(Locale.ROOT).startsWith("STOCK:") }
                ?.let { r.stock = it.drop(6).trim() }
            // Looks for "CPO" as a title prefix or as a separate word inside the title, or for the
            // phrase anywhere in the page text.
            r.certified = title.startsWith("CPO ") || title.contains(" CPO ") || text.contains("Certified Pre-Owned")

            val raw = ArrayList<String>()
            // Both leaf sections are appended, so a page that has both contributes lines from
            // each.
            raw.addAll(section(leaves, "KEY FEATURES", listOf("Specifications")))
            raw.addAll(section(leaves, "Equipped with features you'll love", listOf("This ", "Free CARFAX", "Review ownership")))
            // The line-based fallback runs only when neither leaf section produced anything.
            if (raw.isEmpty()) {
                val start = lines.indexOfFirst { it.uppercase(Locale.ROOT) == "KEY FEATURES" }
                if (start >= 0) {
                    val stops = listOf("SPECIFICATIONS", "EXTERIOR", "INTERIOR", "MECHANICAL", "SAFETY")
                    for (i in start + 1 until lines.size) {
                        // A stop heading must fill the whole line, compared in upper case. With no
                        // stop heading, collection runs to the last line.
                        if (lines[i].uppercase(Locale.ROOT) in stops) break
                        raw.add(lines[i])
                    }
                }
            }
            val caps = raw.map { capitalizedWords(it) }
            r.features = goodFeatures(caps).toMutableList()
            // A snapshot taken before the one-owner sentence is inserted, so unverified never
            // holds that sentence.
            r.unverified = r.features.toList()
            // Inserted at index 0 so the one-owner sentence comes first in the features list.
            if (leaves.contains("CARFAX One-Owner") || text.contains("CARFAX One-Owner")) r.features.add(0, "It's a CARFAX one-owner car.")
            return r
        }

        /*
         * Turns a dealer page, given as text leaves plus its title, URL and JSON-LD blocks, into a Result
         * holding colors, mileage, stock, certification and feature lines. parseGeneric reads sources in a
         * set order: VIN-matched JSON-LD, then labeled leaf pairs, then title and URL, then options
         * sections and a bounded loose scan. Most fields are filled only while still empty, so earlier
         * sources win. premiumOptions and section cut named regions out of the leaf list, and combineSeats
         * folds separate seat sentences into one. The companion functions keep no state, and each
         * parseGeneric call builds its own Result.
         */

        /** Generic reader for sites with no dedicated parser: JSON-LD vehicle data for VIN-matched
         *  colors, mileage and certification, labeled fields, installed and premium options, and a
         *  loose feature pass over the page from the VIN line on. */
        fun parseGeneric(leaves: List<String>, title: String, url: String, ld: List<String>, vin: String): Result {
            // Every source below writes into r, and exterior, interior and miles are set only
            // while still empty, so JSON-LD values take precedence over labeled leaves.
            val r = Result()

            for (raw in ld) {
                // This text check runs before any parsing, so a block is parsed only if it names a
                // VIN field or a Car or Vehicle type.
                if (!raw.contains("vehicleIdentificationNumber") && !raw.contains("\"Car\"") && !raw.contains("\"Vehicle\"")) continue
                val objs = ArrayList<JSONObject>()
                // Malformed JSON drops the whole block, and the loop moves on to the next one.
                try {
                    val t = raw.trim()
                    // A top-level array contributes each of its object elements, and optJSONObject
                    // skips elements that are not objects.
                    if (t.startsWith("[")) JSONArray(t).let { a -> for (i in 0 until a.length()) a.optJSONObject(i)?.let { objs.add(it) } }
                    else {
                        val o = JSONObject(t); objs.add(o)
                        // Objects inside @graph are added after the wrapper itself, so the wrapper
                        // and each graph member are all checked.
                        o.optJSONArray("@graph")?.let { g -> for (i in 0 until g.length()) g.optJSONObject(i)?.let { objs.add(it) } }
                    }
                } catch (_: Exception) { continue }
                for (o in objs) {
                    val id = o.optString("vehicleIdentificationNumber", "").uppercase()
                    // Objects with no VIN are still used, and only an object naming a different
                    // VIN, compared in uppercase, is skipped.
                    if (id.isNotEmpty() && id != vin.uppercase()) continue
                    (o.opt("color") as? String)?.let { if (r.exterior.isEmpty() && it.length < 40) r.exterior = it }
                    (o.opt("vehicleInteriorColor") as? String)?.let { if (r.interior.isEmpty() && it.length < 40) r.interior = it }
                    // Only the first mileage value is taken, and it is turned into a string before
                    // digitsOnly because it may be a number or a string.
                    if (r.miles.isEmpty()) o.optJSONObject("mileageFromOdometer")?.opt("value")?.let { r.miles = digitsOnly(it.toString()) }
                    (o.opt("name") as? String)?.lowercase()?.let { if (it.contains("certified")) r.certified = true }
                    // optInt gives -1 when the owner count is missing, so only an explicit 1 adds
                    // the line.
                    if (o.optInt("numberOfPreviousOwners", -1) == 1) r.features.add("It's a one-owner car.")
                }
            }

            // Value shown after the first leaf matching one of the names, unless that leaf is itself a label.
            fun value(labels: Set<String>, names: List<String>): String {
                for (i in leaves.indices) {
                    if (leaves[i].trim().lowercase() !in names) continue
                    // If the matching leaf is the last one, there is no value and the search ends
                    // with an empty string.
                    val next = leaves.getOrNull(i + 1)?.trim() ?: return ""
                    // When the next leaf is another label, as with 'Exterior:' followed by
                    // 'Interior:', this match is skipped and later matches are tried.
                    if (next.lowercase() !in labels) return next
                }
                return ""
            }

            // Leaves are trimmed and lowercased before being compared with these, so every entry
            // must be lowercase.
            val labels = setOf(
                "exterior", "exterior:", "exterior color", "exterior color:", "ext. color", "ext. color:", "ext color:",
                "interior", "interior:", "interior color", "interior color:", "int. color", "int. color:", "int color:",
                "mileage", "mileage:", "odometer", "odometer:", "miles:",
                "stock", "stock:", "stock #", "stock #:", "stock number", "stock number:",
            )
            if (r.exterior.isEmpty()) r.exterior = value(labels, listOf("exterior color", "exterior color:", "exterior:", "ext. color:", "ext. color", "ext color:"))
            if (r.interior.isEmpty()) r.interior = value(labels, listOf("interior color", "interior color:", "interior:", "int. color:", "int. color", "int color:"))
            if (r.miles.isEmpty()) r.miles = digitsOnly(value(labels, listOf("mileage:", "mileage", "odometer", "odometer:", "miles:")))
            // Unlike the other fields, stock is written every time, and it becomes an empty string
            // when no label matches.
            r.stock = value(labels, listOf("stock #:", "stock #", "stock:", "stock number", "stock number:"))
            if (title.lowercase().contains("certified") || url.lowercase().contains("certified")) r.certified = true
            // The CARFAX badge is matched ignoring case, while the other two badges must match
            // exactly; the contains check keeps a second one-owner line from being added after
            // JSON-LD added one.
            if (leaves.any { it.equals("CARFAX One-Owner", true) || it == "1-Owner" || it == "One Owner" } && !r.features.contains("It's a one-owner car.")) r.features.add("It's a one-owner car.")

            // Installed and premium options first, then a loose pass over the page body starting at
            // the VIN line; features found only by the loose pass are also kept as unverified.
            for (f in goodFeatures(installedOptions(leaves) + premiumOptions(leaves))) {
                // Features keep their insertion order, and any line already present, including the
                // one-owner line, is not added again.
                if (!r.features.contains(f)) r.features.add(f)
            }
            // When no leaf contains the VIN, indexOfFirst gives -1, so the scan starts at the top
            // of the page.
            val start = leaves.indexOfFirst { it.uppercase().contains(vin.uppercase()) }.coerceAtLeast(0)
            // At most 900 leaves are taken before the short-line filter runs, so a leaf of 90 or
            // more characters still uses up one of the 900.
            val body = leaves.drop(start).take(900).filter { it.length < 90 }
            val loose = mutableListOf<String>()
            for (f in goodFeatures(body)) if (!r.features.contains(f)) { r.features.add(f); loose.add(f) }
            // The new lines are appended to any unverified entries already in r rather than
            // replacing them.
            r.unverified = r.unverified + loose
            return r
        }

        /** Reads the "Premium Options & Packages" section: package names, plus up to five items from
         *  each "Includes: ..." line, until a stop heading or 90 leaves. */
        fun premiumOptions(leaves: List<String>): List<String> {
            // The heading must match exactly, with no trimming or case folding.
            val start = leaves.indexOfFirst { it == "Premium Options & Packages" || it == "Options & Packages" }
            if (start < 0) return emptyList()
            val stops = listOf("Specifications", "Vehicle Details", "Disclaimer", "Similar Vehicles", "Payment", "Price Details", "Contact Us", "Schedule", "Features")
            val out = mutableListOf<String>()
            var i = start + 1
            // The window ends 90 leaves after the heading, so at most 89 leaves are read.
            outer@ while (i < minOf(leaves.size, start + 90)) {
                // Stop headings are compared against the untrimmed leaf.
                if (stops.any { leaves[i] == it }) break@outer
                val line = leaves[i].trim()
                if (line.startsWith("Includes:")) {
                    // take(5) runs before the filter, so rejected items still count toward the
                    // five; 'Includes: A, B Package, C' yields A and C.
                    line.removePrefix("Includes:").split(",").map { it.trim() }.take(5).forEach {
                        if (it.length < 70 && !it.lowercase().contains("package") && !it.lowercase().contains("metallic") && it !in out) out.add(it)
                    }
                } else if (!line.contains("$") && line.length < 60 && line !in out && !line.lowercase().startsWith("requires")) {
                    // Any other line counts as a package name unless it has a dollar sign, is 60
                    // characters or longer, repeats, or starts with 'requires'.
                    out.add(line)
                }
                i++
            }
            return out
        }

        /** Merges two or more seat lines into one sentence, placed where the first seat line was. */
        fun combineSeats(lines: List<String>): List<String> {
            fun list(a: List<String>): String = a.joinToString(" and ")

            val seatLines = setOf(HEATED, VENT, MASSAGE, MEMORY, LEATHER, NAPPA, FAUX, MBTEX, SENSATEC, VERNASCA)
            // found keeps duplicates, so the same seat line appearing twice is enough to trigger a
            // merge.
            val found = lines.filter { it in seatLines }
            val first = lines.indexOfFirst { it in seatLines }
            if (first < 0 || found.size < 2) return lines
            // Only one material is named, and the first matching branch wins, in the order Nappa,
            // Vernasca, MB-Tex, SensaTec, leather, leatherette.
            val material = when {
                found.contains(NAPPA) -> "Nappa leather "
                found.contains(VERNASCA) -> "Vernasca leather "
                found.contains(MBTEX) -> "MB-Tex "
                found.contains(SENSATEC) -> "SensaTec "
                found.contains(LEATHER) -> "leather "
                found.contains(FAUX) -> "leatherette "
                else -> ""
            }
            val feels = mutableListOf<String>()
            if (found.contains(HEATED)) feels.add("heated")
            if (found.contains(VENT)) feels.add("ventilated")
            val extras = mutableListOf<String>()
            if (found.contains(MEMORY)) extras.add("memory settings")
            if (found.contains(MASSAGE)) extras.add("a massage function")
            // With heated, memory and leather lines, the result is 'The leather seats are heated,
            // with memory settings'. With only material lines and no comfort or extras, nothing is
            // merged and lines come back unchanged.
            val sentence = if (feels.isNotEmpty())
                "The ${material}seats are ${list(feels)}" + (if (extras.isNotEmpty()) ", with " + list(extras) else "")
            else if (extras.isNotEmpty()) "The ${material}seats have ${list(extras)}"
            else return lines
            // The merged sentence replaces the first seat line and every other seat line is
            // dropped, so [heated, 'X', leather, memory] becomes [merged, 'X'].
            return lines.mapIndexedNotNull { i, s -> if (i == first) "$sentence." else if (s in seatLines) null else s }
        }

        /** Leaves after the first one equal to `start` (ignoring case), up to a line starting with a
         *  stop or `max` leaves away. */
        fun section(leaves: List<String>, start: String, stops: List<String>, max: Int = 300): List<String> {
            // Only the first occurrence of the start heading is used.
            val i = leaves.indexOfFirst { it.equals(start, true) }
            if (i < 0) return emptyList()
            val out = mutableListOf<String>()
            var k = i + 1
            // The check k - i <= max allows up to max leaves, and a stop matches as a
            // case-insensitive prefix; start 'Features' with max 3 over [Features, a, b, c, d]
            // gives [a, b, c].
            while (k < leaves.size && k - i <= max && stops.none { leaves[k].startsWith(it, true) }) {
                out.add(leaves[k]); k++
            }
            return out
        }

        /*
         * Turns dealer inventory pages into sales-ready feature lines and per-car data. The companion's
         * Kotlin helpers work on text already taken from a page: a comma option list, a list of text
         * leaves, raw HTML, a JSON array or a URL. The string constants are self-invoking JavaScript
         * expressions whose value is their result. DDC_SEARCH_JS yields JSON text with a total and a cars
         * array, the same shape DdcPage holds. addPorscheFeature writes into a Result passed to it, while
         * the other helpers return new lists; normalize also reads Cache.store and ignores any failure
         * there.
         */

    /**
     * Everything lives in the companion, so callers use it without a reader instance. The scripts
     * are fixed text except PHOTOS_JS, which photosJS fills with one uppercased VIN. In LD_JS, a
     * card whose stock number starts with a digit gets the first " · " part of its trim line put
     * in front, with spaces removed. It is then joined to the JSON-LD row whose VIN ends in the
     * same last 7 characters. A card with a valid VIN and no matching row becomes a new row.
     */
        /// A car's factory options from a window-sticker style comma list: the items that come
        /// before the standard equipment starts, minus subscription and radio junk.
        fun factoryOptions(options: String): List<String> {
            // Every comma part is its own label; very short fragments are dropped.
            val items = options.split(",").map { it.trim() }.filter { it.length > 2 }
            // The options lead the list; standard equipment starts at the first of these.
            val trueStarters = Regex(
                "^(4-Wheel Disc Brakes|ABS brakes|Air Conditioning|AM/FM radio|" +
                "Emergency communication system|Turbocharged|Power windows)",
                RegexOption.IGNORE_CASE
            )
            // The lead is everything before the first standard-equipment starter, matched
            // case-insensitively at the label's start. For example, "Premium Package, Red
            // Calipers, Sport Seats, ABS brakes, ..." gives a lead of three.
            val lead = items.takeWhile { !trueStarters.containsMatchIn(it) }
            // Fewer than 3 or more than 80 lead items means the list isn't in the expected shape,
            // and nothing is returned. So does having no starter at all, which makes the lead the
            // whole list.
            if (lead.size < 3 || lead.size > 80 || lead.size == items.size) return emptyList()
            // Junk words are matched as lowercase substrings of each item.
            val junk = listOf("siriusxm", "trial", "subscription", "ecall", "teleservices",
                              "connecteddrive", "esim", "car + app", "radio:", "hd radio")
            // Any kept item that begins with "distance control", in any case, becomes "Adaptive
            // Cruise Control" before goodFeatures sees it.
            val lines = lead.filter { i -> junk.none { i.lowercase().contains(it) } }
                .map { if (it.lowercase().startsWith("distance control")) "Adaptive Cruise Control" else it }
            // out starts from goodFeatures of the cleaned lines and is then extended by extra
            // below.
            var out = goodFeatures(lines).toMutableList()
            // Add a line for options the kept features don't already mention.
            val all = lines.joinToString(" | ").lowercase()
            // extra adds its line when the needle appears anywhere in the joined lowercase text
            // and no line in out already mentions unless. A line it adds counts for the later
            // calls.
            fun extra(needle: String, line: String, unless: String) {
                if (needle in all && out.none { it.lowercase().contains(unless) }) out.add(line)
            }
            // Order matters because both caliper calls check "caliper". When red calipers add a
            // line, blue calipers add nothing, and a goodFeatures line that mentions calipers
            // blocks both.
            extra("red calipers", "Look at the red brake calipers behind the wheels.", "caliper")
            extra("blue calipers", "Look at the blue brake calipers behind the wheels.", "caliper")
            extra("carbon fiber trim", "The trim inside is real carbon fiber.", "carbon")
            extra("adaptive full led", "It has adaptive full LED headlights.", "headlight")
            extra("automatic high beams", "Automatic high beams switch on and off for you.", "high beam")
            return out
        }

        /// The site's identity: https:// plus its host, or a cached canonical form of it.
        fun normalize(website: String): String {
            // Blank or whitespace-only input returns "" without a cache lookup.
            var w = website.trim()
            if (w.isEmpty()) return ""
            if (!w.lowercase().startsWith("http")) w = "https://$w"
            while (w.endsWith("/")) w = w.dropLast(1)
            // When hostOf gives an empty string, the trimmed URL itself stays as the identity and
            // the cache key.
            val host = hostOf(w)
            // Collapse to the host root, so path variants of one site share one identity.
            if (host.isNotEmpty()) w = "https://$host"
            // A cached canonical site for this one wins when there is one.
            var canon: String? = null
            // The cache key is "canon:" plus the collapsed URL. Any exception from the store
            // leaves canon null.
            try { canon = Cache.store.getString("canon:$w") } catch (e: Exception) { }
            // A null or empty cached value falls back to the collapsed URL.
            return if (!canon.isNullOrEmpty()) canon else w
        }

        /// A 17-char VIN anywhere in a URL.
        /// Excludes I,O,Q (not valid in a VIN).
        fun vinIn(url: String): String =
            Regex("[A-HJ-NPR-Z0-9]{17}").find(url.uppercase())?.value ?: ""

        // JSON array → its strings; empty on null, empty or unparsable input.
        fun jsonStrings(json: String?): List<String> =
            if (json.isNullOrEmpty()) emptyList()
            else try { stringsOf(JSONArray(json)) } catch (e: Exception) { emptyList() }

        /**
         * A null array gives an empty list.
         */
        fun stringsOf(a: JSONArray?): List<String> {
            if (a == null) return emptyList()
            val out = ArrayList<String>(a.length())
            // Only String elements are kept, in order; numbers, nulls, objects and nested arrays
            // are skipped, so ["a", 1, "b"] becomes ["a", "b"].
            for (i in 0 until a.length()) (a.opt(i) as? String)?.let { out.add(it) }
            return out
        }

        /// Every JSON-LD block on the page that carries a VIN, parsed.
        fun porscheCars(html: String): List<JSONObject> {
            val out = ArrayList<JSONObject>()
            // The split is on this exact opening-tag text, and drop(1) discards the HTML before
            // the first block. A tag with other attributes, or with its attributes in another
            // order, isn't matched.
            for (chunk in html.split("<script type=\"application/ld+json\">").drop(1)) {
                // Each block ends at its first closing script tag, and a block with none is
                // skipped.
                val end = chunk.indexOf("</script>")
                if (end < 0) continue
                val json = chunk.substring(0, end)
                // Only blocks whose raw text contains this literal key are parsed.
                if (!json.contains("vehicleIdentificationNumber")) continue
                // Parse failures are skipped silently, including blocks whose top level is an
                // array. out keeps page order.
                try { out.add(JSONObject(json)) } catch (e: Exception) { }
            }
            return out
        }

        /// Porsche equipment names (lowercased) that get no line, and ones with a
        /// hand-written salesperson line.
        val SKIP = setOf("apple carplay", "android auto")
        /**
         * Keys are matched exactly against the lowercased raw name, so each spelling variant, such
         * as with and without ®, needs its own entry.
         */
        val WORDING = mapOf(
            "seat heating front" to "The front seats are heated.",
            "seat heating rear" to "The rear seats have heating too.",
            "seat cooling front" to "The front seats are cooled — ventilated, not just warm/cool, but actively cooled.",
            "seat cooling rear" to "The rear seats are cooled too.",
            "electric seat adjustment" to "You get a full power-adjustable driver seat.",
            "bose surround sound system" to "It's got the Bose surround-sound system.",
            "burmester® surround sound system" to "It's got the Burmester high-end surround-sound system.",
            "floor liner - front" to "The front floor liners are included.",
            "porsche doppelkupplung (pdk)" to "It has the Porsche Doppelkupplung transmission.",
            "all wheel drive" to "It's all-wheel drive.",
            "burmester® carbon package" to "It's got the Burmester Carbon Package — dark carbon trim accents every way you look inside.",
            "burmester carbon package" to "It's got the Burmester Carbon Package — dark carbon trim accents every way you look inside.",
            "chrono package (incl.drive mode) protection film incl." to "The car is wrapped in full paint-protection film from the factory."
        )

        /// Adds a salesperson line for one Porsche equipment item: its WORDING line, or a
        /// generic one. Long or skipped items, and headlights that aren't special, add nothing.
        fun addPorscheFeature(raw: String, r: Result) {
            val key = raw.lowercase()
            // Items of 60 or more characters, and SKIP items, add nothing.
            if (raw.length >= 60 || key in SKIP) return
            // The WORDING line comes first; otherwise a generic sentence uses the raw name in its
            // original case.
            val line = WORDING[key] ?: when {
                key.startsWith("bose") || key.startsWith("burmester") -> "It has the $raw."
                // Headlights count only when the name mentions matrix, laser, pdls or dynamic
                // light. "LED Headlights" returns without adding anything, while "PDLS Plus
                // Headlights" gives "Check out the PDLS Plus Headlights."
                key.contains("headlight") -> {
                    if (!key.contains("matrix") && !key.contains("laser") &&
                        !key.contains("pdls") && !key.contains("dynamic light")) return
                    "Check out the $raw."
                }
                else -> "It has the $raw."
            }
            // The line is added only if the exact sentence isn't already in r.features, so a
            // repeated item gives one line.
            if (!r.features.contains(line)) r.features.add(line)
        }

        /// Titles of the "Factory Installed" options among the page's text leaves; for a
        /// package, also up to 12 of its bullet lines. Accessories like mats and badges are left out.
        fun installedOptions(leaves: List<String>): List<String> {
            val out = ArrayList<String>()
            // All three markers end a bullet run, but only an exact "Factory Installed" starts an
            // entry.
            val markers = listOf("Factory Installed", "Port Installed", "Dealer Installed")
            // Boring words are lowercase substrings checked against both titles and package
            // bullets.
            val boring = listOf("emission", "floor liner", "floor mat", "door edge", "screen protector",
                                "mudguard", "mud guard", "wheel lock", "cargo net", "first aid",
                                "paint protection", "splash guard", "decal", "emblem", "badge")
            var i = 0
            while (i < leaves.size) {
                // Leaves that aren't exactly the marker are passed over one at a time.
                if (leaves[i] != "Factory Installed") { i++; continue }
                var j = i + 1
                // A price may sit between the marker and the title.
                if (j < leaves.size && leaves[j].startsWith("\$")) j++
                if (j >= leaves.size) break
                val title = leaves[j].trim()
                val bullets = ArrayList<String>()
                var k = j + 1
                // Bullets are the leaves after the title, up to the next marker, capped at 29
                // leaves.
                while (k < leaves.size && leaves[k] !in markers && k < j + 30) {
                    // Spaces and bullet characters are trimmed from both ends.
                    val b = leaves[k].trim(' ', '\u2022')
                    // Empty leaves, repeats of the title, leaves of 80 or more characters and
                    // prices are not bullets.
                    if (b.isNotEmpty() && b != title && b.length < 80 && !b.startsWith("\$")) bullets.add(b)
                    k++
                }
                val l = title.lowercase()
                // A title is kept when it is nonempty, under 70 characters, not boring and not
                // already listed. A rejected title still skips past its bullets. For example,
                // ["Factory Installed", "$1,200", "Premium Package", "• Heated Seats", "Floor
                // Mats", "Dealer Installed"] gives ["Premium Package", "Heated Seats"].
                if (title.isNotEmpty() && title.length < 70 && boring.none { l.contains(it) } && title !in out) {
                    out.add(title)
                    // A title counts as a package when it contains "package" in any case. take(12)
                    // applies before the boring and duplicate checks, so fewer than 12 bullets may
                    // be added.
                    if (l.contains("package")) {
                        for (b in bullets.take(12)) {
                            if (boring.none { b.lowercase().contains(it) } && b !in out) out.add(b)
                        }
                    }
                }
                // Scanning resumes where the bullet run stopped: at the next marker, or 30 leaves
                // past the title.
                i = k
            }
            // The result holds titles and bullets in page order, with no duplicates.
            return out
        }

        /// The photo script for one car.
        fun photosJS(vin: String): String = PHOTOS_JS.replace("__VIN__", vin.uppercase())


        /*
         * Reads dealer web pages to identify vehicles. It fetches page bodies with a fixed mobile Chrome
         * User-Agent, pulls URLs out of sitemap XML, and navigates a page object before handing it to page
         * readers. Its companion helpers are stateless string functions that locate a VIN near a
         * stock-number label or read a labelled value.
         */

        // Finds the VIN printed closest to a "Stock #" label: the last valid one in the
        // 800 characters before the label, else the first valid one in the 800 after it.
        fun vinNear(stock: String, html: String): String? {
            // Tags become newlines so labels and VINs fall into separate runs, and &nbsp; becomes
            // a space that \s can match.
            val text = Regex("<[^>]+>").replace(html, "\n").replace("&nbsp;", " ")
            // Escaping keeps the stock characters literal; the lookahead means stock "A12" matches
            // "Stock #: A12" but not "Stock # A123".
            val re = Regex(
                "Stock\\s*(#|No\\.?|Number)?\\s*:?\\s*" + Regex.escape(stock) + "(?![A-Za-z0-9])",
                RegexOption.IGNORE_CASE,
            )
            val m = re.find(text) ?: return null
            // 17 characters drawn from a set that excludes I, O and Q.
            val vinRe = Regex("[A-HJ-NPR-Z0-9]{17}")
            // The window start is clamped at 0 and uppercased so lowercase VINs also match.
            val before = text.substring(maxOf(0, m.range.first - 800), m.range.first).uppercase(Locale.ROOT)
            vinRe.findAll(before).map { vinBefore(it) }.lastOrNull { vinOk(it) }?.let { return it }
            // The window starts just after the match and is clamped to the text length.
            val after = text.substring(m.range.last + 1, minOf(text.length, m.range.last + 1 + 800))
                .uppercase(Locale.ROOT)
            return vinRe.findAll(after).map { vinAfter(it) }.firstOrNull { vinOk(it) }
        }

        // A VIN match found before or after the stock label, as text.
        private fun vinBefore(m: MatchResult): String = m.value
        private fun vinAfter(m: MatchResult): String = m.value
        private fun vinOk(v: String): Boolean = VinDecoder.isValidVIN(v)

        // The line after an exact label line, else the rest of a line that starts with the label.
        private fun afterLabel(lines: List<String>, label: String): String {
            // With lines ["Color", "Red"] and label "color", this returns "Red"; a label on the
            // last line falls through to the prefix search.
            val i = lines.indexOfFirst { it.equals(label, ignoreCase = true) }
            if (i >= 0 && i + 1 < lines.size) return lines[i + 1]
            // At least two characters must follow the label, so "Color Red" yields "Red"; with no
            // match, the result is an empty string.
            val l = lines.firstOrNull { it.startsWith(label, ignoreCase = true) && it.length > label.length + 1 }
            return l?.drop(label.length)?.trim() ?: ""
        }
    }
}
