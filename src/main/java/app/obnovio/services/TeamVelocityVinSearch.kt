package app.obnovio.services

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch

/**
 * Runs one `tvScan` per model concurrently and returns the first non-null
 * result in completion order, then cancels the remaining scans. Returns null
 * if none of them hits.
 */
internal suspend fun teamVelocityVinSearch(
    models: List<String>, reader: DealerSiteReader, base: String, stock: String
): String? = coroutineScope {
    // Unlimited capacity means a send never suspends, even after the loop stops receiving; an
    // empty model list returns null.
    val ch = Channel<String?>(Channel.UNLIMITED)
    val jobs = models.map { m -> launch { ch.send(reader.tvScan(base, m, stock)) } }
    var hit: String? = null
    repeat(jobs.size) {
        if (hit == null) {
            val v = ch.receive()
            if (v != null) hit = v
        }
    }
    jobs.forEach { it.cancel() }
    hit
}
