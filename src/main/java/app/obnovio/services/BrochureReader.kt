package app.obnovio.services

import kotlinx.coroutines.delay
import org.json.JSONObject

/**
 * BMW brochure, read live for a VIN: the brochure page is rendered in a browser page
 * and its specs, featured packages and options are parsed from the page text and
 * from the brochure's own equipment request.
 */
object BrochureReader {

    /** WMIs we can read a brochure for (BMW + Mini). */
    fun supports(vin: String): Boolean {
        // A VIN shorter than three characters yields a shorter prefix that matches no entry, so it
        // returns false. Uppercasing lets lowercase VINs match.
        val wmi = vin.take(3).uppercase()
        return wmi in setOf("WBA","WBS","WBY","WBX",   // BMW
            "5UX","5YM","5UJ",                          // BMW, US-built
            "WMW","WMZ","3MW","3MF")                    // Mini
    }

    /**
     * Fields are mutable because parse fills them first and addEquipment may then overwrite paint,
     * wheels, trim and upholstery.
     */
    data class Result(
        var title: String = "",                          // "2026 BMW M4 Coupe"
        var paint: String = "",                          // configured color
        var wheels: String = "",                          // configured wheels
        var trim: String = "",
        var upholstery: String = "",
        val options: MutableList<String> = ArrayList(),  // spoken-line selections
        val specs: MutableMap<String, String> = LinkedHashMap(), // SPEC_KEY -> value
        val packages: MutableMap<String, List<String>> = LinkedHashMap()  // package -> included options
    )

    /** Finds the brochure's equipment request ('/content/requests/') among the page's
     *  loaded resources and fetches it again synchronously; yields its body, or '' if
     *  there is none or the fetch fails. */
    private const val EQUIPMENT_JS = """
        (function(){
          var u = performance.getEntriesByType('resource').map(function(e){return e.name;})
                    .filter(function(n){return n.indexOf('/content/requests/') >= 0;})[0];
          if (!u) return '';
          try { var x = new XMLHttpRequest(); x.open('GET', u, false); x.send(); return x.responseText || ''; } catch (e) { return ''; }
        })()
    """

    /** Buyer-irrelevant equipment we keep off the spoken option list and the packages. */
    private val skip = listOf("co2","tier 4","tire pressure","spare","alarm","exhaust technology",
        "first aid","warning triangle","owner's manual","language","battery","fuel tank","radio code",
        "runflat","run-flat","shipping","storage package","connected package","climate version",
        "line exterior trim","garage-door","garage door","valet","widescreen","hi-fi","split rear seat",
        "power front seats","auto-dimming","on-board computer","trailer hitch prep")

    /** Speakable wheel name: DealerFacts' spoken reading if it has one, otherwise the raw
     *  name with the " with ..." suffix and sort numbers (" 575", " 79M") removed and a
     *  leading ##" diameter read as "##-inch". */
    fun cleanWheels(raw: String): String {
        // A non-empty spoken reading wins outright and gets " wheels" appended, so the raw-name
        // cleanup below only runs when it is empty.
        val spoken = DealerFacts.spokenWheels(raw)
        if (spoken.isNotEmpty()) return "$spoken wheels"
        var t = raw
        val w = t.indexOf(" with ", ignoreCase = true)
        if (w >= 0) t = t.substring(0, w)
        // The leading whitespace is required, so a diameter at the start survives. Example: `19"
        // Style 575 Wheels with tires` becomes `19" Style Wheels`, then `19-inch Style wheels`.
        t = t.replace(Regex("""\s(\d{3,4}M?|\d{2}M)\b"""), "")   // sort id
        t = t.replace(Regex("^(\\d{2})\""), "$1-inch")
        return t.replace(" Wheels", " wheels").trim()
    }

    /** Structured buyer facts from the brochure's equipment JSON. `derivedProperties.options`
     *  is the factory option list with `isPaint/isUpholstery/isWheel/isTrim` type flags;
     *  `packageContent.packageSlots` gives each package's contents. */
    fun addEquipment(json: String, r: Result) {
        // Malformed JSON or a missing options array returns without touching r, leaving the
        // page-text results in place.
        val options = try {
            JSONObject(json).optJSONObject("derivedProperties")
                ?.optJSONArray("options") ?: return
        } catch (_: Exception) { return }
        // code → name: package slot alternatives may carry only a code; resolve its name
        // from the option list itself.
        val nameByCode = LinkedHashMap<String, String>()
        // This is a separate first pass, so a slot can resolve a code for an option that appears
        // later in the array. For a duplicate code, the later name wins.
        for (i in 0 until options.length()) {
            val o = options.optJSONObject(i) ?: continue
            val code = o.optString("code")
            val nm = o.optString("name").trim()
            if (code.isNotEmpty() && nm.isNotEmpty()) nameByCode[code] = nm
        }
        for (i in 0 until options.length()) {
            val o = options.optJSONObject(i) ?: continue
            val name = o.optString("name").trim()
            if (name.isEmpty()) continue
            // Branch order matters. An option with several flags counts only as the first one, and
            // flagged options bypass the skip list. A later flagged option overwrites an earlier
            // one.
            when {
                o.optBoolean("isPaint")       -> r.paint = name
                o.optBoolean("isUpholstery")  -> r.upholstery = name
                o.optBoolean("isWheel")       -> r.wheels = cleanWheels(name)
                o.optBoolean("isTrim")        -> r.trim = name
                else -> {
                    val l = name.lowercase()
                    // This is a lowercase substring match. A skipped option's package contents are
                    // not read either.
                    if (skip.any { l.contains(it) }) continue
                    if (name !in r.options) r.options.add(name)
                    // Each package slot's first alternative names an included option: add it
                    // to the spoken options and to the package's contents. Empty name → skip.
                    val pc = o.optJSONObject("packageContent") ?: continue
                    val slots = pc.optJSONArray("packageSlots") ?: continue
                    val names = ArrayList<String>()
                    for (j in 0 until slots.length()) {
                        // Only the first alternative of each slot counts. A slot with no
                        // alternatives is ignored.
                        val alt = slots.optJSONObject(j)?.optJSONArray("alternatives")
                            ?.optJSONObject(0) ?: continue
                        val n = alt.optString("name")
                            .ifEmpty { nameByCode[alt.optString("code")] ?: "" }
                        if (n.isEmpty()) continue
                        if (n !in r.options) r.options.add(n)
                        if (n !in names) names.add(n)
                    }
                    // A package whose slots resolve to no names is left out of packages, but its
                    // own name stays in options.
                    if (names.isNotEmpty()) r.packages[name] = names
                }
            }
        }
    }

    // Brochure spec-table labels we keep, mapped to a stable key.
    private val labels = mapOf(
        "Length / Width / Height (in)" to "Dimensions",
        "Curb Weight (lbs)" to "CurbWeightLB",
        "Weight Distribution, Front / Rear (%)" to "WeightDistribution",
        "Payload (lbs)" to "Payload",
        "Headroom, Front / Rear (in)" to "Headroom",
        "Legroom, Front / Rear (in)" to "Legroom",
        "Shoulder Room, Front / Rear (in)" to "ShoulderRoom",
        "Engine Horsepower (bhp @ rpm)" to "Horsepower",
        "Combined Horsepower (bhp)" to "CombinedHorsepower",
        "Engine Torque (lb-ft @ rpm)" to "Torque",
        "Transmission" to "Transmission",
        "Top Speed (mph)" to "TopSpeedMPH",
        "Acceleration 0–60 mph (sec)" to "ZeroToSixty",
        "Acceleration 0-60 mph (sec)" to "ZeroToSixty",
        "Cargo Capacity (cu ft)" to "Cargo",
        "Range (mi)" to "Range",
        "Fuel Economy City / Highway (mpg)" to "MPG")

    /** Live read. Returns null if no brochure loads or neither options nor paint were found. */
    suspend fun read(vin: String): Result? = withPage { wv ->
        wv.load("https://eve.vsr.aws.bmw.cloud/brochure/${vin.uppercase()}")
        var txt: String? = null; var ready = false
        // This polls for up to about 15 seconds (30 × 500 ms). The not-available check comes
        // before the Specifications check.
        for (attempt in 0 until 30) {
            delay(500)
            txt = wv.eval("document.body ? document.body.innerText : ''")
            val t = txt
            when {
                t == null -> {}                                  // not loaded yet
                t.contains("Brochure is not available") -> return@withPage null
                // The extra 600 ms wait lets the page settle before the full text is read again
                // below.
                t.contains("Specifications") -> { delay(600); ready = true; break }
            }
        }
        if (!ready) return@withPage null
        // This falls back to the last polled text if the fresh read returns null.
        val r = parse(wv.eval("document.body.innerText") ?: txt.orEmpty())
        // Buyer facts from the brochure's own equipment request.
        wv.eval(EQUIPMENT_JS)?.let { addEquipment(it, r) }
        if (r.options.isNotEmpty() || r.paint.isNotEmpty()) r else null
    }

    fun parse(text: String): Result {
        val r = Result()
        // Blank lines and "close" lines are dropped before any index lookup.
        val lines = text.split("\n").map { it.trim() }.filter { it.isNotEmpty() && it != "close" }

        // Title — the first "The ..." heading that isn't the brochure heading.
        r.title = lines.firstOrNull { it.startsWith("The ") && "Brochure" !in it }
            ?.removePrefix("The ").orEmpty()

        // Selected exterior/interior/wheels between "Featured Packages" and the next tab.
        val pkgAt = lines.indexOfFirst { it.startsWith("Featured Packages") }
        if (pkgAt >= 0) {
            val block = ArrayList<String>()
            var i = pkgAt + 1
            while (i < lines.size && lines[i] !in listOf("Exterior", "Interior", "Specifications", "Features")) {
                block.add(lines[i]); i++
            }
            // Any line mentioning wheels goes to wheels, and the last one wins. Only the first
            // trim line is kept. Otherwise the first remaining line becomes paint, the second
            // upholstery, and the rest options.
            for (s in block) when {
                "wheel" in s.lowercase() -> r.wheels = s
                "trim" in s.lowercase() && r.trim.isEmpty() -> r.trim = s
                r.paint.isEmpty() -> r.paint = s
                r.upholstery.isEmpty() -> r.upholstery = s
                else -> r.options.add(s)
            }
        }

        // Specs: "<label>" followed by its value on the next line.
        var i = 0
        // Stopping at size − 1 keeps lines[i + 1] in range. An empty or one-line list skips the
        // loop.
        while (i < lines.size - 1) {
            val key = labels[lines[i]]
            if (key != null) {
                val next = lines[i + 1]
                // Value is the next line — but not another label and not a dash placeholder.
                if (next != "— / —" && next != "—" && next !in labels.keys) {
                    r.specs[key] = next
                }
            }
            i++
        }

        // Full options list — the LAST "Packages & Options" section.
        val optAt = lines.indexOfLast { it == "Packages & Options" }
        if (optAt >= 0) {
            var j = optAt + 1
            while (j < lines.size && !lines[j].startsWith("Additional accessories") &&
                !lines[j].startsWith("The information")) {
                // Options already taken from the Featured Packages block are not added twice, and
                // first-seen order is kept.
                if (lines[j] !in r.options) r.options.add(lines[j])
                j++
            }
        }
        return r
    }
}
