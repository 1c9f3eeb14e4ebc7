package app.obnovio.services

import java.net.URLEncoder

import kotlinx.coroutines.delay

/**
 * Team Velocity — page `body.innerText` + feature-modal items from the leaf walk,
 * plus in-browser image discovery; the inventory API's factory options go first in the features.
 */
suspend fun DealerSiteReader.loadTeamVelocity(
    page: BrowserPage, url: String, vin: String
): DealerSiteReader.Result? {
    page.load(url)
    var text: String? = null
    // Poll until the page text carries the VIN and a features or details section.
    for (t in 0 until 20) {
        kotlinx.coroutines.delay(500)
        // A null read skips this round but still uses up one of the 20 tries.
        val cur = page.eval("document.body ? document.body.innerText : ''") ?: continue
        if (cur.uppercase().contains(vin.uppercase())
            && (cur.uppercase().contains("KEY FEATURES") || cur.uppercase().contains("VEHICLE DETAILS"))
        ) {
            text = cur
            break
        }
        // A long "Back to inventory" page without the VIN: stop polling early.
        if (cur.contains("Back to inventory") && !cur.uppercase().contains(vin.uppercase())
            && cur.length > 2000
        ) return null
    }
    if (text == null) return null
    // Wait until the feature list ("Equipped with features you'll love") shows up among the leaf texts.
    var leaves: List<String> = emptyList()
    for (attempt in 0 until 8) {
        // After 8 tries, about 4 s, the last leaves read are used even without the feature list.
        leaves = this.leaves(page); if ("Equipped with features you'll love" in leaves) break
        kotlinx.coroutines.delay(500)
    }
    text = page.eval("document.body.innerText") ?: text   // fresh read
    val tit = page.eval("document.title") ?: ""
    val info = DealerSiteReader.parse(text, tit, leaves)
    // Certified when the URL is a /cpo/ path or the title starts with "CPO "; /new/ pages never are.
    info.certified = url.lowercase().contains("/cpo/") || tit.uppercase().startsWith("CPO ")
    // This runs after the certified check, so a /new/ URL overrides a CPO title.
    if (url.lowercase().contains("/new/")) info.certified = false
    info.photos = grabPhotos(page, vin)
    // Ask the inventory API inside the page for the factory-option string;
    // window.__lt holds the answer ('x' on failure).
    page.eval("window.__lt='';fetch('/api/Inventory/vehicle?vin=${URLEncoder.encode(vin.uppercase(), "UTF-8")}')" +
        ".then(function(r){return r.json()})" +
        ".then(function(j){window.__lt=String(j.options||'')||'x'})" +
        ".catch(function(){window.__lt='x'});'go'")
    var blob = ""
    // Up to 14 polls 300 ms apart, about 4.2 s; 'x' ends polling just like a real answer.
    for (bt in 0 until 14) {
        kotlinx.coroutines.delay(300)
        blob = page.eval("window.__lt||''") ?: ""
        if (blob.isNotEmpty()) break
    }
    val from = DealerSiteReader.factoryOptions(blob)
    // Factory options go first and page features already among them are dropped: [A, B] plus [B,
    // C] gives [A, B, C].
    if (from.isNotEmpty()) info.features = (from + info.features.filter { it !in from }).toMutableList()
    return info
}
