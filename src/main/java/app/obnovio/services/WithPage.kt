package app.obnovio.services

/** Opens a page, runs [block], and always closes the page. Returns null if no browser available. */
suspend fun <T> withPage(block: suspend (BrowserPage) -> T?): T? {
    val page = Browser.open() ?: return null
    // The page is closed even if block throws, and a null result passes through.
    return try { block(page) } finally { page.close() }
}
