package app.obnovio.services

/**
 * The slice of a headless browser the services need: load a URL, run JavaScript in the
 * page, read its address, and release it.
 */
interface BrowserPage {
    /** Release the underlying page/window. */
    fun close()

    /** The current page address, or null if unknown. */
    suspend fun currentUrl(): String?

    /** Run [script] in the page and return its result. */
    suspend fun eval(script: String): String?

    /** Navigate to [url]. */
    suspend fun load(url: String): Boolean
}
