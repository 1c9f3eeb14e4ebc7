package app.obnovio.services

import org.json.JSONObject

/**
 * Remote site-reader rules. Fetches the hosted features config and caches it locally,
 * so the reader works offline using the last-fetched rules.
 */
object RemoteRules {
    const val URL = "https://reader-rules.example/reader.json"
    private const val CACHE_KEY = "readerRulesJSON"

    data class Feature(val match: List<String>, val line: String)

    /**
     * Each list is replaced whole, never mutated, so other threads see either the old or the new
     * value.
     */
    @Volatile
    var features: List<Feature> = emptyList()
        private set
    @Volatile
    var skip: List<String> = emptyList()
        private set
    @Volatile
    var platforms: Map<String, String> = emptyMap()
        private set

    @Volatile
    private var loadedCache = false

    /** Fold saved rules into RAM the first time any read path needs them. */
    fun loadCached() {
        if (loadedCache) return
        // The flag is set before reading, so a missing or bad cached string is tried only once.
        loadedCache = true
        Cache.store.getString(CACHE_KEY)?.let { apply(it) }
    }

    /** Fetches fresh rules and caches them when they parse. Leaves state untouched on
     * failure (offline-safe). */
    suspend fun refresh() {
        // This puts the cached rules in memory even when the fetch below fails.
        loadCached()
        val res = Http.request(
            URL,
            headers = mapOf("Cache-Control" to "no-cache"),
            timeoutMs = 8000,
        ) ?: return
        if (res.code != 200) return
        // Only a body that parsed is cached, so a bad response never replaces good cached rules.
        if (apply(res.body)) Cache.store.putString(CACHE_KEY, res.body)
    }

    /**
     * Which remote platform a dealer site runs, looked up by host in the hosted
     * platforms map ("" when the host is not listed).
     */
    fun platformFor(website: String): String {
        loadCached()
        val host = hostOf(DealerSiteReader.normalize(website))
            .lowercase().removePrefix("www.")
        return platforms[host] ?: ""
    }

    /**
     * Unparsable JSON returns false; a missing section becomes empty.
     */
    private fun apply(json: String): Boolean = try {
        val root = JSONObject(json)
        features = root.optJSONArray("features")?.let { arr ->
            (0 until arr.length()).mapNotNull { i ->
                val f = arr.optJSONObject(i) ?: return@mapNotNull null
                val match = f.optJSONArray("match") ?: return@mapNotNull null
                val m = (0 until match.length())
                    .map { match.optString(it).lowercase() }
                    .filter { it.isNotEmpty() }
                val line = f.optString("line")
                // A feature needs at least one non-empty match and a non-empty line.
                if (m.isEmpty() || line.isEmpty()) null else Feature(m, line)
            }
        } ?: emptyList()
        skip = root.optJSONArray("skip")?.let { arr ->
            (0 until arr.length())
                .map { arr.optString(it).lowercase() }
                .filter { it.isNotEmpty() }
        } ?: emptyList()
        platforms = root.optJSONObject("platforms")?.let { p ->
            p.keys().asSequence().associate {
                // Keys are normalized the same way as the host in platformFor(), so lookups match.
                it.lowercase().removePrefix("www.") to p.optString(it)
            }
        } ?: emptyMap()
        true
    } catch (e: Exception) {
        false
    }
}
