package app.obnovio.services

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch

// Dealer.com VIN search: one job per page start, all sending to one channel.
// The first non-null result wins and the remaining jobs are cancelled.
internal suspend fun CoroutineScope.dealerComVinSearch(
    starts: List<Int>,
    reader: DealerSiteReader,
    base: String,
    siteId: String,
    target: String,
): String? {
    // Unbounded channel.
    val ch = Channel<String?>(Channel.UNLIMITED)
    // The unlimited channel lets late sends finish without waiting after the search stops reading.
    val jobs = starts.map { st ->
        launch { dealerComVinJob(ch, reader, base, siteId, st, target) }
    }
    var hit: String? = null
    // Reads at most one reply per job, so a full miss returns null. Empty starts return null at
    // once.
    for (i in 0 until jobs.size) {
        val v = ch.receive()
        if (v != null) {
            hit = v
            break
        }
    }
    jobs.forEach { it.cancel() }
    return hit
}
