/*
 * Collects up to a requested number of vehicle VINs from a dealer website. It first tries a
 * platform API page, then walks sitemap files, and then scrapes inventory pages, stopping each
 * stage once enough candidates are found. Every candidate goes through one local add helper, which
 * uppercases it, validates it and stores it in an ordered set, so the stages share one pool
 * without duplicates. The result is an even sample across that pool.
 */
package app.obnovio.services

import org.json.JSONObject

class DealerSiteReader {

    // ── Helpers ──

    class DdcPage(val total: Int, val cars: List<JSONObject>)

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
                    val html = withPage { page ->
                        page.navigate(base + path)
                        page.content()
                    } ?: continue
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
}
