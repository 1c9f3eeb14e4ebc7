package app.obnovio.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import app.obnovio.services.DealerSiteReader
import app.obnovio.services.StoreCheck

// -- Store check: how complete does this dealer's site make a walkaround? -----
// Reads the website, samples cars from the lot and grades each one in turn.

internal suspend fun runStoreCheck(
    results: SnapshotStateList<StoreCheck.Car>,
    status: MutableState<String>,
    site: MutableState<String>,
    running: MutableState<Boolean>,
) {
    // running is cleared however the check ends, an exception included.
    try {
        val reader = DealerSiteReader()
        status.value = "Reading the website…"
        val platform = reader.detect(site.value)
        status.value = "Finding cars on the lot…"
        val vins = reader.sampleVINs(site.value, platform, 10)
        vins.forEachIndexed { i, vin ->
            status.value = "Checking car ${i + 1} of ${vins.size}…"
            // Results are only appended here, so the caller clears the list before a rerun or the
            // counts include earlier cars.
            results.add(StoreCheck.check(vin, site.value, platform))
        }
        val full = results.count { it.grade == StoreCheck.Grade.FULL }
        val ok = results.count { it.grade == StoreCheck.Grade.OK }
        status.value = if (vins.isEmpty()) {
            "Couldn't find any cars on this site. Tap to try again."
        } else {
            // Any grade other than FULL or OK counts as thin: 10 cars with 4 full and 3 OK give 3
            // thin.
            val thin = results.size - full - ok
            "${platform.ifEmpty { "Unknown site" }}: $full full, $ok OK, $thin thin. Tap to run again."
        }
    } finally {
        running.value = false
    }
}
