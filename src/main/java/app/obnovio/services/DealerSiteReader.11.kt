/*
 * Turns dealer inventory pages into sales-ready feature lines and per-car data. The companion's
 * Kotlin helpers work on text already taken from a page: a comma option list, a list of text
 * leaves, raw HTML, a JSON array or a URL. The string constants are self-invoking JavaScript
 * expressions whose value is their result. DDC_SEARCH_JS yields JSON text with a total and a cars
 * array, the same shape DdcPage holds. addPorscheFeature writes into a Result passed to it, while
 * the other helpers return new lists; normalize also reads Cache.store and ignores any failure
 * there.
 */
package app.obnovio.services

import org.json.JSONArray
import org.json.JSONObject

// This file shows part of the DealerSiteReader class: the factory-option and feature helpers,
// the VIN, URL and JSON readers, the page scripts and the small page holder. The other parts
// of the class are declared elsewhere. Members used here that are declared elsewhere:
//   val PORSCHE_HEADINGS: Set<String>
//   fun goodFeatures(items: List<String>): List<String>
//   fun parse(text: String, title: String, leaves: List<String> = emptyList()): Result
//   fun section(leaves: List<String>, start: String, stops: List<String>, max: Int = 300): List<String>
//   class Result
class DealerSiteReader {

    /**
     * Everything lives in the companion, so callers use it without a reader instance. The scripts
     * are fixed text except PHOTOS_JS, which photosJS fills with one uppercased VIN. In LD_JS, a
     * card whose stock number starts with a digit gets the first " · " part of its trim line put
     * in front, with spaces removed. It is then joined to the JSON-LD row whose VIN ends in the
     * same last 7 characters. A card with a valid VIN and no matching row becomes a new row.
     */
    companion object {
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

        /// Short text leaves from the page's Next.js data and matching local-storage entries.
        val LEAVES_JS = """
(() => {
  let out = [];
  const walk = n => {
    if (typeof n === 'string') { const s = n.trim(); if (s && s.length < 90) out.push(s); return; }
    if (Array.isArray(n)) { n.forEach(walk); return; }
    if (n && typeof n === 'object') Object.values(n).forEach(walk);
  };
  const nd = document.getElementById('__NEXT_DATA__');
  if (nd) try { walk(JSON.parse(nd.textContent)); } catch (_) {}
  try { for (const k in localStorage) if (/sales|translation|config/i.test(k)) walk(JSON.parse(localStorage.getItem(k))); } catch (_) {}
  return out;
})()
""".trim()

        /// Per-car data from the page's JSON-LD vehicles, its dataLayer links and its result
        /// cards: VIN, SKU, price, trim, model name, equipment and URLs.
        ///   - JSON-LD `<script>` nodes (schema.org/Vehicle) → webUrl + price + trim + VIN
        ///   - window.modelviews.{delivered,stock} dataLayer → links keyed by carId
        ///   - the card itself → model name, trim line, stock number, equipment
        /// One row per VIN.
        val LD_JS = """
(() => {
  // 1) dealer inventory URLs from the BMW Owners dataLayer, by carId
  const mv = (window.modelviews && window.modelviews.delivered) || window.modelviews || {};
  const urlById = {};
  for (const group of ['delivered','stock']) {
    const g = mv[group]; if (!g) continue;
    for (const k of Object.keys(g)) {
      const car = g[k];
      if (car && car.event === 'vehicleImpression' && car.objects) {
        const id = car.objects.carId || (car.objects.vehicle && car.objects.vehicle.carId);
        const link = car.objects.link;
        if (id && link && !urlById[id]) urlById[id] = link;
      }
    }
  }
  // 2) JSON-LD vehicles
  const seen = new Set(), out = [];
  const push = v => {
    const vin = (v.serialNumber || '').toUpperCase();
    if (!/^[A-HJ-NPR-Z0-9]{17}$/.test(vin) || seen.has(vin)) return;
    seen.add(vin);
    const sku = v.sku || v.id || '';
    const trim = (v.itemOffered && v.itemOffered.trim) || v.trim || '';
    const mco = v.mainEntityOfPage || {};
    // Prefer mainEntityOfPage.url over webUrl, unless it points at the auction copy.
    const sm = location.hostname.replace(/\.(dealer\.)?bmwusa\.com$/, '');
    const dealerSiteUrl = (mco.url && mco.url.startsWith('http') && !mco.url.includes('bmw-bid-purchase.affinitiv.com'))
      ? mco.url : '';
    const bestUrl = dealerSiteUrl
      || (v.webUrl && v.webUrl.startsWith('http') ? v.webUrl : '')
      || (sm ? 'https://' + sm + '.com/inventory/' + vin : '');
    out.push({
      vin, sku, trim, price: v.price || '',
      webUrl: v.webUrl || '',
      bestUrl,
      model_name: (v.itemOffered && v.itemOffered.name) || v.name || '',
    });
  };
  for (const node of document.querySelectorAll('script[type="application/ld+json"]')) {
    try {
      const data = JSON.parse(node.textContent);
      const items = (data['@graph'] || (Array.isArray(data) ? data : [data]));
      for (const v of items) {
        if (Array.isArray(v.vehicles)) v.vehicles.forEach(push); else push(v);
      }
    } catch (_) {}
  }
  // 3) under each VIN, its standard equipment
  const cards = [...document.querySelectorAll('.search-results-card')];
  function zipperEquipment(card) {
    const model_name = (card.querySelector('h1') || {}).textContent || '';
    const trim_line  = ((card.querySelector('h2') || {}).textContent || '').trim();
    const id = card.id || '';
    const mStock = id.match(/searchresultslistings-(.+)/);
    return { model_name, trim_line, stock_number: mStock ? mStock[1] : '' };
  }
  for (const card of cards) {
    const { model_name, trim_line, stock_number } = zipperEquipment(card);
    let vin = stock_number;
    if (/^\d/.test(vin) && trim_line) {
      const digits = trim_line.split(' · ')[0].replace(/\s+/g,'');
      if (digits) vin = digits + vin;
    }
    if (!/^[A-HJ-NPR-Z0-9]{17}$/.test(vin)) continue;
    const equipment = [...card.querySelectorAll('.search-results-card-model-data-row .list li')]
      .map(li => (li.textContent || '').trim()).filter(Boolean);
    let best = null;
    for (const o of out) if (o.vin.slice(-7) === vin.slice(-7)) { best = o; break; }
    if (!best) { best = { vin, sku:'', trim: trim_line, price:'', webUrl:'', bestUrl: '', model_name }; out.push(best); }
    best.equipment = equipment;
    const id2 = best.sku || best.vin;
    // Prefer the dataLayer link for this car when there is one.
    best.webUrl = urlById[id2] || urlById[best.vin] || best.webUrl || '';
  }
  return out;
})()
""".trim()

        /// Which kind of dealer page this is.
        val DETECT_JS = """
(() => {
  if (window.DDC) return 'ddc';
  if (document.querySelector('script[type="application/ld+json"]')) return 'ld';
  return '';
})()
""".trim()

        /// The DDC search results on the current page, with their total.
        val DDC_SEARCH_JS = """
(() => {
  const d = window.DDC && window.DDC.dataLayer;
  const cars = (d && d.vehicles) || [];
  return JSON.stringify({ total: cars.length, cars });
})()
""".trim()

        /// The photo URLs of the gallery on the current page.
        val DDC_GALLERY_JS = """
(() => [...document.querySelectorAll('img')]
  .map(i => i.currentSrc || i.src)
  .filter(s => /^https?:/.test(s)))()
""".trim()

        /// Finds the dealer's own website link on the current page.
        val FIND_LINK_JS = """
(() => {
  for (const a of document.querySelectorAll('a[href^="http"]')) {
    if (/dealer|website|visit/i.test(a.textContent || '')) return a.href;
  }
  return '';
})()
""".trim()

        // __VIN__ is replaced with the car's VIN by photosJS.
        private val PHOTOS_JS = """
(() => {
  const vin = '__VIN__';
  const root = document.querySelector('[data-vin="' + vin + '"]') || document;
  return [...root.querySelectorAll('img')]
    .map(i => i.currentSrc || i.src)
    .filter(s => /^https?:/.test(s));
})()
""".trim()

        /// The photo script for one car.
        fun photosJS(vin: String): String = PHOTOS_JS.replace("__VIN__", vin.uppercase())

    }

    /// One page of DDC search results: the total count and the cars on it.
    class DdcPage(val total: Int, val cars: List<JSONObject>)

}
