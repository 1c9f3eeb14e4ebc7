/*
 * Finds a vehicle by VIN on dealer websites and returns the first non-empty listing read. lookup
 * checks the VIN length and passes the search to readAnyStore. readAnyStore builds ordered lists
 * of candidate sites and reads them, all sharing one set of tried sites and one 40-second
 * deadline. onStatus receives progress text, and trail collects a found or not-found line for each
 * site read. learnedStore is called only when a guessed site or a nearby store yields the car, and
 * companion helpers reword package features and shorten site names.
 */
package app.obnovio.services

import kotlinx.coroutines.coroutineScope

/**
 * The inventory lookup — given a VIN, find the car on a dealer's site and return
 * what the dealer's listing carries.
 */
class InventoryService(
    val feedURL: String,
    val website: String = "",
    val platform: String = "",
    val otherSites: List<Pair<String, String>> = emptyList(),
    private val dealerName: String = "",
    /** Post-success learn-back — remembers the store a car was found on. */
    private val learnedStore: ((dealerName: String, website: String, platform: String) -> Unit)? = null,
    val onStatus: ((String) -> Unit)? = null,
) {
    /**
     * Thrown by lookup when no store returns a non-empty result.
     */
    class LookupException(message: String) : Exception(message)

    suspend fun lookup(query: String): DealerSiteReader.Result = coroutineScope {
        val vin = query.trim()
        /**
         * Accepts only 17 or 8 characters after trimming. Otherwise require throws
         * IllegalArgumentException with this text: 15 characters reports "missing 2", and 19
         * reports "2 too many".
         */
        require(vin.length == 17 || vin.length == 8) {
            val diff = 17 - vin.length
            if (diff > 0) "That VIN is ${vin.length} characters — a VIN is 17, so it's missing $diff. Check for a dropped character."
            else "That VIN is ${vin.length} characters, so it's ${-diff} too many. A VIN is 17 characters."
        }

        val trail = mutableListOf<String>()
        /**
         * The make is passed as empty, so mk is empty. Same-make matches then come only from a
         * "WP" VIN prefix, no group sites are guessed, and the trail is not returned to the
         * caller.
         */
        readAnyStore(vin, "", trail)
            ?: throw LookupException(
                "Couldn't find $vin automatically. Enter trim + price in the no-VIN form below.")
    }

    /**
     * Tries the stores that might carry the car, in order: the saved site, saved sites
     * of the same make, guessed sites of the dealer group, the remaining saved sites,
     * and finally nearby stores of the make. Every site is read at most once and the
     * whole search stops starting new reads after 40 seconds.
     */
    internal suspend fun readAnyStore(vin: String, make: String, trail: MutableList<String>): DealerSiteReader.Result? {
        val mk = make.lowercase().filter { it.isLetter() }
        // A Porsche is detected from the VIN prefix even when the make is unknown.
        val isPorsche = mk == "porsche" || vin.uppercase().startsWith("WP")
        val saved = (listOf(website to platform) + otherSites).filter { it.first.isNotEmpty() }
        val sameMake = saved.filter {
            (mk.isNotEmpty() && it.first.lowercase().contains(mk)) ||
                (isPorsche && (it.second == "porsche" || it.first.lowercase().contains("porsche")))
        }
        // Sites are compared by their raw string here, not their normalized form.
        val rest = saved.filter { s -> sameMake.none { it.first == s.first } }

        // Sites the dealer group would likely run for this make, when none is saved.
        val guesses = mutableListOf<Pair<String, String>>()
        val group = dealerName.split(" ").firstOrNull()?.lowercase()?.filter { it.isLetter() } ?: ""
        if (sameMake.isEmpty() && group.isNotEmpty() && mk.isNotEmpty()) {
            // No guess is made when the dealer's own name already contains the make.
            if (!dealerName.lowercase().contains(mk)) {
                if (isPorsche) guesses.add("https://$group.porsche.com" to "porsche")
                guesses.add("https://www.$group$mk.com" to "")
            }
        }

        val tried = mutableSetOf<String>()
        // The deadline is only checked before a read starts, so a read already in progress runs to
        // completion.
        val deadline = System.currentTimeMillis() + 40000

        suspend fun attempt(sites: List<Pair<String, String>>, learn: Boolean): DealerSiteReader.Result? {
            for ((site, plat) in sites) {
                val key = DealerSiteReader.normalize(site)
                // Once the deadline passes, each remaining entry is skipped rather than the loop
                // stopping.
                if (tried.contains(key) || System.currentTimeMillis() >= deadline) continue
                // The key is marked before the read, so a site that fails is not read again by a
                // later pass.
                tried.add(key)
                val label = short(site)
                onStatus?.invoke("Checking $label\u2026")
                val r = DealerSiteReader().read(vin, site, plat)
                // A null result or an empty one both count as a miss.
                if (r != null && !r.isEmpty()) {
                    trail.add("Found on $label")
                    if (learn) {
                        // Only the guessed-site pass passes learn = true; the stored name is built
                        // from the group and the make.
                        learnedStore?.invoke(capitalizedWords(group) + " " + capitalizedWords(make), site, plat)
                    }
                    return r
                }
                trail.add("Not on $label")
            }
            return null
        }

        // The first pass covers the primary website plus any other saved entry that normalizes to
        // it. It does not learn, because those sites are already saved.
        attempt(saved.filter { DealerSiteReader.normalize(it.first) == DealerSiteReader.normalize(website) }, false)
            ?.let { return it }
        attempt(sameMake, false)?.let { return it }
        // Each guess is probed with a HEAD request of up to 5 seconds before any read. These
        // probes run even if the deadline has passed.
        val realGuesses = guesses.filter { siteExists(it.first) }
        attempt(realGuesses, true)?.let { return it }
        attempt(rest, false)?.let { return it }

        if (make.isNotEmpty()) {
            onStatus?.invoke("Looking for nearby ${capitalizedWords(make)} stores\u2026")
        }
        if (System.currentTimeMillis() >= deadline) return null
        // Nearby stores share the same tried set, so a site already read in an earlier pass is
        // skipped.
        for (store in DealerSearch.nearby(make, dealerName)) {
            val key = DealerSiteReader.normalize(store.website)
            if (tried.contains(key)) continue
            if (System.currentTimeMillis() >= deadline) continue
            tried.add(key)
            // The platform is "porsche" for porsche.com sites or for a Porsche make or VIN, and
            // empty otherwise.
            val plat = if (store.website.contains(".porsche.com") || isPorsche) "porsche" else ""
            onStatus?.invoke("Checking ${store.name}\u2026")
            val r = DealerSiteReader().read(vin, store.website, plat)
            if (r != null && !r.isEmpty()) {
                trail.add("Found on ${store.name}")
                // Any nearby store that yields the car is learned under its own name.
                learnedStore?.invoke(store.name, store.website, plat)
                return r
            }
            trail.add("Not on ${store.name}")
        }
        return null
    }

    companion object {
        /** Fold each package's contents into its "It has the …" line and drop the
            standalone lines those contents duplicate. */
        fun explainPackages(features: List<String>, packages: Map<String, List<String>>): List<String> {
            // out is a var because the filtering below replaces it with a new list.
            var out = features.toMutableList()
            for ((name, contents) in packages) {
                val words = listOf(name.trim(), "${name.trim()} Package")
                // The package must already appear as "It has the X." or "It has the X Package.";
                // if neither line exists, the package is skipped.
                val hit = words.firstOrNull { out.contains("It has the $it.") } ?: continue
                val h = out.indexOf("It has the $hit.")
                // Contents that mention "package" are nested packages and are not listed.
                val real = contents.filterNot { it.lowercase().contains("package") }
                if (real.isEmpty()) {
                    // Everything in it is already explained separately — fold the container away.
                    if (contents.any { out.contains("It has the ${it.trim()}.") }) out.removeAt(h)
                    continue
                }
                // Entries naming an audio brand, or containing "seat", are left out of the
                // summary.
                val brands = listOf("bowers", "harman", "burmester", "bang", "bose", "meridian", "levinson", "seat")
                val said = real
                    .filter { f -> brands.none { f.lowercase().contains(it) } && DealerSiteReader.goodFeatures(listOf(f)).isNotEmpty() }
                    .filter { cleanOption(it).length < 45 }
                    .take(3)
                val names = said.map { plainOption(cleanOption(it)) }
                // At least two short, recognised contents are needed, and at most three are named.
                if (names.size < 2) continue
                // For example, three names a, b, c are joined as "a, b and c".
                val listed = if (names.size == 1) names[0] else names.dropLast(1).joinToString(", ") + " and " + names.last()
                // The package line becomes its contents.
                out[h] = "It has the $hit, with $listed."
                // Drop the standalone entries its contents just named.
                val named = said.flatMap { DealerSiteReader.goodFeatures(listOf(it)) }.toSet()
                // Removes lines equal to the wording goodFeatures produced for the named contents,
                // while keeping the rewritten package line at h.
                out = out.filterIndexed { i, f -> i == h || !named.contains(f) }.toMutableList()
            }
            return out
        }

        fun plainOption(name: String): String {
            val s = name.lowercase()
            // Branches are checked in order, so the first phrase that matches wins. Unmatched
            // names fall through to FeatureWording.phrase.
            return when {
                "parking view" in s || "surround view" in s || "surroundview" in s -> "3D surround-view cameras"
                s.startsWith("parking assistant") -> "self-parking"
                "iconic glow" in s -> "the light-up kidney grille"
                "sky lounge" in s -> "the Sky Lounge roof"
                "soft-close" in s || "soft close" in s -> "soft-close doors"
                "window shades" in s || "sunshade" in s || "sun blinds" in s -> "rear sunshades"
                "head-up" in s -> "a head-up display"
                "roof rails" in s -> "roof rails"
                else -> FeatureWording.phrase(name)
            }
        }

        fun cleanOption(s: String): String {
            // " w/ " is replaced first so the spacing stays intact. A bare "w/" is handled next,
            // so "Seats w/Heat" becomes "Seats with Heat".
            var x = s.replace(" w/ ", " with ").replace("w/", "with ")
            x = x.substringBefore(" (")                          // drop "(model code 12R)"
            // For example, "Sport Brakes with Red Calipers" becomes "Sport Brakes".
            x = x.replace(Regex("(?i) with (blue|red|black|gold) calipers"), "")
            x = x.replace(Regex("(?i) in high[- ]gloss shadowline"), "")
            return x.trim()
        }

        fun displayHost(site: String): String {
            // Falls back to the raw site text when no host can be extracted.
            val h = hostOf(DealerSiteReader.normalize(site)).ifEmpty { site }
            return h.removePrefix("www.")
        }

        /** Whether a guessed site answers at all — a HEAD request that is neither a 404 nor a server error. */
        suspend fun siteExists(site: String): Boolean {
            val url = DealerSiteReader.normalize(site)
            // An empty normalized URL means no request is made.
            if (url.isEmpty()) return false
            val r = Http.request(
                url,
                "HEAD",
                mapOf("User-Agent" to "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36"),
                timeoutMs = 5000,
                followRedirects = false,
            ) ?: return false
            // For example, 301 and 403 give true, while 404 and 503 give false. A null response
            // already returned false above.
            return r.code < 500 && r.code != 404
        }

        fun short(site: String): String = (hostOf(DealerSiteReader.normalize(site)).ifEmpty { site }).replace("www.", "")
    }
}
