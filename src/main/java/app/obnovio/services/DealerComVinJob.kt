package app.obnovio.services

import kotlinx.coroutines.channels.SendChannel

// One job per page start: fetch the page, look for the target's stock hit and
// send the result (or null) down the channel.
internal suspend fun dealerComVinJob(
    ch: SendChannel<String?>,
    reader: DealerSiteReader,
    base: String,
    siteId: String,
    st: Int,
    target: String,
) {
    val cars = reader.dealerComPage(base, siteId, st)?.cars
    // A missing page is sent as a miss.
    val hit = cars?.let { reader.stockHit(it, target) }
    // Every job sends exactly once, even on a miss, so the search can count one reply per job.
    ch.send(hit)
}
