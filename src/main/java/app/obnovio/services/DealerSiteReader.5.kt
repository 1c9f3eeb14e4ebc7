package app.obnovio.services

import org.json.JSONArray
import org.json.JSONObject

object DealerSiteReader {
    // One page of a dealer.com inventory listing.
    class DdcPage(val total: Int, val cars: List<JSONObject>)

    /**
     * Sent as the User-Agent header on every inventory POST.
     */
    private const val UA_MAC =
        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/18.0 Safari/605.1.15"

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
            val all = sitemapLinkLocs(xml)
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
    private suspend fun dealerComPage(base: String, siteId: String, start: Int, model: String? = null): DdcPage? {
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

}
