package app.obnovio.services

import kotlinx.coroutines.delay

/**
 * Loads the page in the browser and polls the rendered HTML until it carries the inventory
 * payload (`vehicleIdentificationNumber`). Returns null if it never shows up.
 */
suspend fun htmlViaWebView(page: BrowserPage, url: String): String? {
    page.load(url)
    // Up to 24 polls 500 ms apart, about 12 seconds, before returning null.
    for (i in 0 until 24) {
        delay(500)
        // A null read counts as a miss and polling goes on.
        val html = page.eval("document.documentElement.outerHTML")
        if (html != null && html.contains("vehicleIdentificationNumber")) return html
    }
    return null
}
