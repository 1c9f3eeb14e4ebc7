package app.obnovio.services

import kotlinx.coroutines.delay

/**
 * Waits for the dealer page to land on a porsche.com host and returns that
 * host's root URL, or null when it never does.
 */
internal suspend fun BrowserPage.readPorschePage(base: String): String? {
    load(base)
    // Allows about 8 s (16 × 500 ms) for the redirect.
    for (i in 0 until 16) {
        delay(500)
        val u = currentUrl()
        val host = u?.let { hostOf(it) } ?: ""
        // Only a subdomain matches, and the path and query are dropped.
        if (host.endsWith(".porsche.com")) return "https://$host"
    }
    return null
}
