/*
 * Reads dealer web pages to identify vehicles. It fetches page bodies with a fixed mobile Chrome
 * User-Agent, pulls URLs out of sitemap XML, and navigates a page object before handing it to page
 * readers. Its companion helpers are stateless string functions that locate a VIN near a
 * stock-number label or read a labelled value.
 */
package app.obnovio.services

import java.util.Locale
import kotlin.text.Regex
import kotlin.text.RegexOption

class DealerSiteReader {

    // Returns the page body on HTTP 200, otherwise null.
    private suspend fun fetchText(url: String): String? {
        // A null response returns null before the status check; the request times out after 12
        // seconds.
        val r = Http.request(
            url,
            headers = mapOf(
                "User-Agent" to "Mozilla/5.0 (Linux; Android 14; Pixel 8) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/131.0.0.0 Mobile Safari/537.36"
            ),
            timeoutMs = 12000,
        ) ?: return null
        return if (r.code == 200) r.body else null
    }

    // Pulls every <loc> value out of a sitemap, unescaping &amp; and &#x2B;.
    private fun sitemapLocs(xml: String): List<String> =
        xml.split("<loc>").drop(1)
            .map { it.substringBefore("</loc>") }
            .map { it.replace("&amp;", "&").replace("&#x2B;", "+").trim() }

    /**
     * Navigation runs before readVdpPage, so the reader sees the loaded page; withPage supplies
     * the page and returns the block's result.
     */
    private suspend fun readGenericVDP(url: String, vin: String) = withPage { page ->
        page.navigate(url)
        readVdpPage(page, vin)
    }

    private suspend fun readPorscheEquipment(url: String, vin: String, r: Result) = withPage { page ->
        page.navigate(url)
        readEquipmentPage(page, vin, r)
    }

    companion object {

        // Finds the VIN printed closest to a "Stock #" label: the last valid one in the
        // 800 characters before the label, else the first valid one in the 800 after it.
        fun vinNear(stock: String, html: String): String? {
            // Tags become newlines so labels and VINs fall into separate runs, and &nbsp; becomes
            // a space that \s can match.
            val text = Regex("<[^>]+>").replace(html, "\n").replace("&nbsp;", " ")
            // Escaping keeps the stock characters literal; the lookahead means stock "A12" matches
            // "Stock #: A12" but not "Stock # A123".
            val re = Regex(
                "Stock\\s*(#|No\\.?|Number)?\\s*:?\\s*" + Regex.escape(stock) + "(?![A-Za-z0-9])",
                RegexOption.IGNORE_CASE,
            )
            val m = re.find(text) ?: return null
            // 17 characters drawn from a set that excludes I, O and Q.
            val vinRe = Regex("[A-HJ-NPR-Z0-9]{17}")
            // The window start is clamped at 0 and uppercased so lowercase VINs also match.
            val before = text.substring(maxOf(0, m.range.first - 800), m.range.first).uppercase(Locale.ROOT)
            vinRe.findAll(before).map { vinBefore(it) }.lastOrNull { vinOk(it) }?.let { return it }
            // The window starts just after the match and is clamped to the text length.
            val after = text.substring(m.range.last + 1, minOf(text.length, m.range.last + 1 + 800))
                .uppercase(Locale.ROOT)
            return vinRe.findAll(after).map { vinAfter(it) }.firstOrNull { vinOk(it) }
        }

        // The line after an exact label line, else the rest of a line that starts with the label.
        private fun afterLabel(lines: List<String>, label: String): String {
            // With lines ["Color", "Red"] and label "color", this returns "Red"; a label on the
            // last line falls through to the prefix search.
            val i = lines.indexOfFirst { it.equals(label, ignoreCase = true) }
            if (i >= 0 && i + 1 < lines.size) return lines[i + 1]
            // At least two characters must follow the label, so "Color Red" yields "Red"; with no
            // match, the result is an empty string.
            val l = lines.firstOrNull { it.startsWith(label, ignoreCase = true) && it.length > label.length + 1 }
            return l?.drop(label.length)?.trim() ?: ""
        }
    }
}
