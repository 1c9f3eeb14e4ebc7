package app.obnovio.services

import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Plain HTTP for the services: null when no answer came back. */
object Http {
    class Response(val code: Int, val body: String, val finalUrl: String)

    private const val BROWSER_UA = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 " +
        "(KHTML, like Gecko) Version/18.0 Safari/605.1.15"

    suspend fun request(
        url: String,
        method: String = "GET",
        headers: Map<String, String> = emptyMap(),
        body: String? = null,
        timeoutMs: Int = 15_000,
        followRedirects: Boolean = true,
    ): Response? = withContext(Dispatchers.IO) {
        try {
            val c = URL(url).openConnection() as HttpURLConnection
            c.requestMethod = method
            c.connectTimeout = timeoutMs
            c.readTimeout = timeoutMs
            c.instanceFollowRedirects = followRedirects
            headers.forEach { (k, v) -> c.setRequestProperty(k, v) }
            if (body != null) {
                c.doOutput = true
                c.outputStream.use { it.write(body.toByteArray()) }
            }
            val code = c.responseCode
            val stream = if (code >= 400) c.errorStream else c.inputStream
            val text = stream?.use { it.readBytes().toString(Charsets.UTF_8) }.orEmpty()
            Response(code, text, c.url.toString()).also { c.disconnect() }
        } catch (e: Exception) {
            null
        }
    }

    /** A page as a desktop browser gets it, after redirects; null unless it answers 2xx. */
    suspend fun browserGet(url: String): Response? =
        request(url, headers = mapOf("User-Agent" to BROWSER_UA)).takeIf { it != null && it.code in 200..299 }
}
