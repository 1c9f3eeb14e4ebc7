package app.obnovio.services

import kotlinx.coroutines.delay

/** Generic single-vehicle detail page — waits for the VIN, then reads. */
internal suspend fun BrowserPage.readGenericVdpPage(
    url: String,
    vin: String,
    reader: DealerSiteReader,
): DealerSiteReader.Result? {
    load(url)
    val leaves = run {
        // Polls up to 24 times, 500 ms apart, so about 12 s in all.
        for (i in 0 until 24) {
            delay(500)
            val t = eval("document.body ? document.body.innerText : ''")
            // The VIN match ignores case, and i >= 4 holds off reading until at least 2.5 s have
            // passed.
            if (t != null && t.uppercase().contains(vin.uppercase()) && i >= 4) return@run reader.leaves(this)
        }
        // The VIN never showed up on the page.
        return null
    }
    val title = eval("document.title") ?: ""
    val lds = DealerSiteReader.jsonStrings(eval(DealerSiteReader.LD_JS))
    val result = DealerSiteReader.parseGeneric(leaves, title, url, lds, vin)
    result.photos = reader.grabPhotos(this, vin)
    return result
}
