package app.obnovio.services

import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import org.json.JSONObject

/** Reads the listing pages at each start in parallel; the first pick found
 * wins and the remaining jobs are cancelled. */
internal suspend fun DealerSiteReader.pickFromFeed(
    starts: List<Int>,
    base: String,
    siteId: String,
    target: String,
): JSONObject? = coroutineScope {
    // An unlimited buffer means send never suspends, so jobs that finish after the hit don't wait.
    val ch = Channel<JSONObject?>(Channel.UNLIMITED)
    val jobs = starts.map { st -> launch {
        val p = dealerComPage(base, siteId, st)
        ch.send(p?.let { pick(it.cars, target) })
    } }
    var hit: JSONObject? = null
    // Every job sends exactly one value, null when nothing is found. Once a hit arrives, the
    // remaining rounds skip receiving.
    repeat(jobs.size) { if (hit == null) hit = ch.receive() }
    jobs.forEach { it.cancel() }
    hit
}
