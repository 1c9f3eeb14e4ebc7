/*
 * Finds one car by VIN on a Porsche dealer's inventory site and turns its listing into a Result.
 * readPorsche first settles on a .porsche.com host, trying the redirect target, then a name-based
 * guess, then a browser visit, and returns null if none works. It then pages through the approved,
 * used and new searches, switching to WebView rendering when plain HTTP yields no cars, and on a
 * VIN hit fills a Result and reads equipment from the vehicle page.
 */
package app.obnovio.services

import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

// This file shows part 4 of 12 of the DealerSiteReader class. This part holds the vehicle
// lookup on Porsche dealer sites: it picks a car by VIN from a list, and walks the inventory
// pages of each condition until it finds a match, then fills a Result.
// Members used here but declared in other parts:
//   private suspend fun htmlViaWebView(url: String): String?
//   private suspend fun readPorscheEquipment(url: String, vin: String, r: Result)
//   companion object (stringsOf(a: JSONArray): List<String>, porscheCars(html: String): List<JSONObject>)
//   class Result
class DealerSiteReader {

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
            withPage { page ->
                page.navigate(url)
                val host = hostOf(page.url())
                if (host.endsWith(".porsche.com")) base = "https://$host"
            }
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

}
