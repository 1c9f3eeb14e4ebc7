/*
 * Reads a vehicle's listing from a dealer website by choosing which site platform to try and
 * running platform-specific readers in priority order. read and findVIN both normalize the address
 * and reject an empty one. They then take a platform from RemoteRules or the caller, and fall back
 * to detect, which loads the home page in a browser page and matches markers in its HTML.
 */
package app.obnovio.services

import java.io.IOException

class DealerSiteReader {

    internal suspend fun grabPhotos(page: BrowserPage, vin: String): List<String> {
        return jsonStrings(page.eval(photosJS(vin)))
    }

    private suspend fun htmlViaWebView(url: String) = withPage { page -> page.html(url) }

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
        return withPage { page ->
            val html = page.html(base)
            when {
                // An empty page yields "", which leaves read with no platform to stop at, so it
                // tries every reader.
                html.isEmpty() -> ""
                "window.dealeron" in html -> "dealer_on"
                "/cdn.dealer.com" in html || "dealercom" in html -> "dealer_com"
                "dealerinspire" in html -> "dealer_inspire"
                else -> "other"
            }
        } ?: ""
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
}
