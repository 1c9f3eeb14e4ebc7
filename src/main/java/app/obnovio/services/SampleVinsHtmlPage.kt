package app.obnovio.services

import kotlinx.coroutines.delay

/** Loads base + path, waits for it to render, and returns the page HTML. */
suspend fun BrowserPage.sampleVinsHtmlPage(base: String, path: String): String? {
    load("$base$path")
    // A fixed 6 s wait, with no check that rendering has finished.
    delay(6000)
    return eval("document.documentElement.outerHTML")
}
