package app.obnovio.services

import android.location.Geocoder
import app.obnovio.ObnoVioApp
import java.net.URLEncoder
import java.util.Locale
import kotlin.math.cos
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import org.json.JSONArray

/**
 * Search a car dealer by name from anywhere: our stores → the device's own
 * place database (Android Geocoder) → the free OpenStreetMap list.
 *
 * Usage policy: a descriptive User-Agent, English, at most one request a second.
 */
object DealerSearch {

    private const val UA = "LotTake-Android/1.0 (https://carfinder.example)"
    @Volatile private var lastCall = 0L

    /** One dealer from a search. */
    data class Place(
        val name: String,
        val address: String,
        val lat: Double,
        val lon: Double,
        /** Normalized site (OSM), our store's domain, or a guessed site (on-device) — "" if none. */
        val website: String
    )

    // MARK: Dealer detection

    private val brands = listOf(
        "acura", "alfa romeo", "aston martin", "audi", "bentley", "bmw", "buick",
        "cadillac", "chevrolet", "chevy", "chrysler", "dodge", "ferrari", "fiat",
        "ford", "genesis", "gmc", "honda", "hyundai", "infiniti", "jaguar", "jeep",
        "kia", "lamborghini", "land rover", "lexus", "lincoln", "lotus", "lucid",
        "maserati", "mazda", "mclaren", "mercedes", "mini", "mitsubishi", "nissan",
        "polestar", "porsche", "ram", "rivian", "rolls-royce", "subaru", "tesla",
        "toyota", "volkswagen", "vw", "volvo", "harley",
        "carmax", "autonation", "benz", "infiniti", "maybach", "smart"
    )

    private val dealerWords = listOf(
        "motors", "auto", "automotive", "cars", "dealer", "dealership",
        "motor co", "autoplex"
    )

    /**
     * Lowercasing first lets uppercase letters survive the [a-z] class. "&" stays as its own word,
     * and any other character, including non-ASCII letters, splits words.
     */
    private fun words(s: String) =
        s.lowercase(Locale.ROOT).split(Regex("[^a-z0-9&]+")).filter { it.isNotEmpty() }.toSet()

    fun looksLikeDealer(name: String): Boolean {
        val l = name.lowercase(Locale.ROOT)
        val ws = words(name)
        // words() splits "land rover" and "rolls-royce" into separate words, so brands with a
        // space or hyphen are matched as substrings of the lowercased name. Single-word brands
        // must be a whole word, so "ram" does not match "Grammar".
        if (brands.any { b -> if (' ' in b || '-' in b) " $l ".contains(b) else b in ws })
            return true
        return dealerWords.any { d -> if (' ' in d) " $l ".contains(d) else d in ws }
    }

    fun isDealerQuery(q: String): Boolean {
        val l = q.lowercase(Locale.ROOT)
        return "dealer" in l || looksLikeDealer(q)
    }

    // MARK: OSM (fallback + nearby)

    /** Polite fetch: honor the 1 req/sec rule; null on any failure. */
    private suspend fun politeGet(url: String): String? {
        // The 1100 ms gap leaves a margin over one request a second. lastCall is stamped before
        // the request goes out, so the gap runs from send time. For example, a call 400 ms after
        // the last one waits 700 ms.
        val wait = 1100 - (System.currentTimeMillis() - lastCall)
        if (wait > 0) delay(wait)
        lastCall = System.currentTimeMillis()
        val r = Http.request(url, headers = mapOf(
            "User-Agent" to UA, "Accept-Language" to "en-US"), timeoutMs = 12_000) ?: return null
        return if (r.code == 200) r.body else null
    }

    private fun parsePlaces(json: String): List<Place> = try {
        val arr = JSONArray(json)
        (0 until arr.length()).mapNotNull { i ->
            val p = arr.optJSONObject(i) ?: return@mapNotNull null
            // If "name" is missing, the text before the first comma of display_name is used.
            // Entries still nameless are dropped.
            val name = p.optString("name").ifEmpty {
                p.optString("display_name").substringBefore(",") }
            if (name.isEmpty()) return@mapNotNull null
            val a = p.optJSONObject("address")
            val parts = if (a == null) emptyList() else listOf(
                listOf(a.optString("house_number"), a.optString("road"))
                    .filter { it.isNotEmpty() }.joinToString(" "),
                a.optString("city").ifEmpty {
                    a.optString("town").ifEmpty { a.optString("village") } },
                a.optString("state")
            ).filter { it.isNotEmpty() }
            val tags = p.optJSONObject("extratags")
            val rawSite = tags?.let {
                it.optString("website").ifEmpty { it.optString("contact:website") } } ?: ""
            // A missing or unparsable lat or lon becomes 0.0.
            Place(
                name,
                parts.joinToString(", "),
                p.optString("lat", "0").toDoubleOrNull() ?: 0.0,
                p.optString("lon", "0").toDoubleOrNull() ?: 0.0,
                if (rawSite.isEmpty()) "" else DealerSiteReader.normalize(rawSite))
        }
    } catch (e: Exception) {
        emptyList()
    }

    private fun enc(s: String) = URLEncoder.encode(s, "UTF-8")

    private fun letters(s: String) = s.lowercase(Locale.ROOT).filter { it.isLetterOrDigit() }

    // MARK: Our own people first

    private suspend fun signedUpMatches(q: String): List<Place> {
        val all = StoreAccess.loadEntries()
        val ql = letters(q)
        val qw = words(q)
        return all.filter { s ->
            val sl = letters(s.name)
            // Containment is checked both ways. "Smith Ford Chicago" finds store "Smith Ford", and
            // "smithfo" finds it too.
            if (sl.contains(ql) || ql.contains(sl)) return@filter true
            // Every query word must start some word of the store name, so "smi fo" matches "Smith
            // Ford".
            qw.isNotEmpty() && qw.all { w -> words(s.name).any { it.startsWith(w) } }
        }.map { s ->
            Place(s.name, s.address, 0.0, 0.0,
                if (s.domains.isEmpty()) "" else "https://www." +
                    s.domains[0].removePrefix("www."))
        }
    }

    // MARK: On-device place lookup (Android Geocoder)

    private suspend fun androidMatches(q: String): List<Place> = withContext(Dispatchers.IO) {
        try {
            val ctx = ObnoVioApp.instance
            if (!Geocoder.isPresent()) return@withContext emptyList<Place>()
            val query = if (isDealerQuery(q)) q else "$q car dealership"
            @Suppress("DEPRECATION")
            val results = Geocoder(ctx, Locale.US).getFromLocationName(query, 8) ?: emptyList()
            results.mapNotNull { addr ->
                val name = addr.featureName ?: return@mapNotNull null
                if (name.none { it.isLetter() }) return@mapNotNull null    // skip bare numbers
                if (!looksLikeDealer(name)) return@mapNotNull null          // only dealer-shaped names
                val street = listOfNotNull(addr.subThoroughfare, addr.thoroughfare).joinToString(" ")
                val line = listOf(street, addr.locality ?: "", addr.adminArea ?: "")
                    .filter { it.isNotBlank() }.joinToString(", ")
                Place(name, line, addr.latitude, addr.longitude,
                    website = guessWebsite(name))
            }
        } catch (e: Exception) {
            emptyList()
        }
    }

    /** Guess the dealer's own site from its name: www.<name>.com or <name>.com (confirmed live). */
    internal suspend fun guessWebsite(name: String): String {
        // "&" becomes "and" before punctuation is dropped, so "A&B Motors" probes "aandbmotors".
        // Names under 4 characters are not probed.
        val base = letters(name.replace("&", "and"))
        if (base.length < 4) return ""
        for (cand in listOf("www.$base.com", "$base.com")) {
            // Redirects are not followed, so any 3xx counts as a live site. Each name costs at
            // most two 4-second HEAD requests.
            val r = Http.request("https://$cand/", "HEAD", timeoutMs = 4_000, followRedirects = false)
            if (r != null && r.code in 200..399) return "https://$cand"
        }
        return ""
    }

    // MARK: Public interface

    /**
     * Name → real dealer(s). Our own list first, then the device's place
     * database, then OpenStreetMap — de-duped, best 8.
     */
    suspend fun search(raw: String): List<Place> {
        val q = raw.trim()
        // Queries shorter than 3 characters after trimming return nothing and make no requests.
        if (q.length < 3) return emptyList()
        val ours = signedUpMatches(q)
        // The sources run one after another, and the OSM step always waits on the request
        // throttle.
        val android = androidMatches(q)
        val osm = osmSearch(q)
        val combined = ours + android + osm
        // distinctBy keeps the first of each letters-only name, so a store entry beats a Geocoder
        // hit, and a Geocoder hit beats an OSM hit with the same name.
        val seen = combined.distinctBy { letters(it.name) }
        return seen.take(8)
    }

    private suspend fun osmSearch(q: String): List<Place> {
        val query = if (isDealerQuery(q)) q else "$q car dealership"
        var list = politeGet(
            "https://nominatim.openstreetmap.org/search?format=jsonv2&addressdetails=1" +
            "&extratags=1&limit=20&countrycodes=us,ca&q=${enc(query)}")
            ?.let { parsePlaces(it) } ?: emptyList()
        // A second lookup runs only when " car dealership" was appended and found nothing. It pays
        // another throttle wait.
        if (list.isEmpty() && query != q) {
            list = politeGet(
                "https://nominatim.openstreetmap.org/search?format=jsonv2&addressdetails=1" +
                "&extratags=1&limit=20&countrycodes=us,ca&q=${enc(q)}")
                ?.let { parsePlaces(it) } ?: emptyList()
        }
        return list.filter { looksLikeDealer(it.name) }
            .distinctBy { it.name + it.address }.take(8)
    }

    /**
     * Dealers of this make near a place — OpenStreetMap inside a box around
     * it. Only names containing the make and with a known website, nearest 3.
     */
    suspend fun nearby(make: String, nearStore: String): List<Place> {
        val kind = make.trim()
        if (kind.isEmpty() || nearStore.isEmpty()) return emptyList()

        // The place's center → a search box around it.
        val where = politeGet("https://nominatim.openstreetmap.org/search?format=jsonv2" +
            "&limit=1&q=${enc(nearStore)}")?.let { parsePlaces(it).firstOrNull() }
            ?: return emptyList()
        // One degree of latitude is about 69 miles. Longitude degrees shrink away from the
        // equator, so the box is narrower east-west than north-south.
        val d = 0.35  // degrees ≈ 25 miles

        // OpenStreetMap — names with the make and a website inside the box.
        val osm = politeGet(
            "https://nominatim.openstreetmap.org/search?format=jsonv2&addressdetails=1" +
            "&extratags=1&limit=20&bounded=1&viewbox=" +
            "${where.lon - d},${where.lat + d},${where.lon + d},${where.lat - d}" +
            "&q=${enc(kind)}")
            ?.let { parsePlaces(it).filter { p -> p.website.isNotEmpty() &&
                p.name.lowercase(Locale.ROOT).contains(kind.lowercase(Locale.ROOT)) } }
            ?: return emptyList()

        // Sorting only needs relative order, so squared degree distance is used with no square
        // root; a degree of longitude counts cos(latitude) of a degree of latitude.
        val east = cos(Math.toRadians(where.lat))
        return osm.sortedBy { p ->
            (p.lat - where.lat) * (p.lat - where.lat) +
            (p.lon - where.lon) * (p.lon - where.lon) * east * east }.take(3)
    }
}
