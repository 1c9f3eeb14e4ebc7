/*
 * Keeps a newest-first list of up to ten customer entries as a JSON array string in the app
 * settings. Each read through list parses that string and drops malformed entries and those 30
 * days or older. record and remove write the whole array back, and purgeOld and remove rebuild it
 * by re-recording survivors oldest first so the newest ends on top. ago turns a stored timestamp
 * into a short relative label.
 */
package app.obnovio.services

import app.obnovio.AppSettings
import app.obnovio.model.Vehicle
import org.json.JSONArray
import org.json.JSONObject

/**
 * Ten most recent customers, kept in the app settings and expiring after 30 days.
 */
object RecentCustomers {
    /**
     * Long literals keep 30 days (2,592,000,000 ms) from overflowing Int arithmetic.
     */
    private const val MAX_AGE_MS = 30L * 86_400_000L

    data class Entry(
        val customer: String,
        val interests: Set<Interest>,
        val closer: Closer,
        val car: Vehicle,
        val date: Long,
    )

    /** Rewrites the stored list when expired or unreadable entries were dropped from it. */
    fun purgeOld(settings: AppSettings) {
        /**
         * Counts raw items, malformed ones included, so any entry list drops makes the counts
         * differ; unreadable JSON counts as 0.
         */
        val all = runCatching { JSONArray(settings.recentCustomers).length() }.getOrDefault(0)
        val kept = list(settings)
        if (kept.size != all) {
            settings.recentCustomers = "[]"
            // Reversed so each record call puts the next-newer entry above the older ones.
            for (x in kept.reversed()) record(settings, x)
        }
    }

    fun list(settings: AppSettings): List<Entry> = runCatching {
        val arr = JSONArray(settings.recentCustomers)
        (0 until arr.length()).mapNotNull { i ->
            val o = arr.optJSONObject(i) ?: return@mapNotNull null
            val ia = o.optJSONArray("interests")
            val interests = if (ia != null) {
                (0 until ia.length()).mapNotNull { Interest.from(ia.optString(it)) }.toSet()
            } else emptySet()
            // An entry without a readable car is skipped entirely.
            val car = o.optJSONObject("car")?.let { Vehicle.fromJson(it) } ?: return@mapNotNull null
            Entry(
                customer = o.optString("customer"),
                interests = interests,
                closer = Closer.from(o.optString("closer")),
                car = car,
                date = o.optLong("date"),
            )
        }.filter { System.currentTimeMillis() - it.date < MAX_AGE_MS }
    }.getOrDefault(emptyList())

    /** Add/refresh an entry — same customer + same car re-logged just moves to the top. */
    fun record(settings: AppSettings, e: Entry) {
        val existing = list(settings).filterNot {
            it.customer.equals(e.customer, ignoreCase = true) && it.car.id == e.car.id
        }
        // The new entry goes first; anything past ten is discarded.
        val all = (listOf(e) + existing).take(10)
        val arr = JSONArray()
        for (x in all) {
            val ia = JSONArray()
            for (it in x.interests) ia.put(it.raw)
            arr.put(JSONObject()
                .put("customer", x.customer).put("closer", x.closer.raw)
                .put("date", x.date).put("interests", ia)
                .put("car", x.car.toJson()))
        }
        settings.recentCustomers = arr.toString()
    }

    fun remove(settings: AppSettings, e: Entry) {
        val all = list(settings).filterNot {
            // Unlike record, matching here is case-sensitive and also needs the same date.
            it.customer == e.customer && it.car.id == e.car.id && it.date == e.date
        }
        settings.recentCustomers = "[]"
        for (x in all.reversed()) record(settings, x)
    }

    fun ago(date: Long): String {
        // Whole minutes elapsed; a future date clamps to 0.
        val d = ((System.currentTimeMillis() - date) / 60000).coerceAtLeast(0)
        return when {
            d < 1 -> "just now"
            d < 60 -> "$d min ago"
            d < 1440 -> "${d / 60} hr ago"
            // Covers 24 to 48 hours; past that, 3000 minutes gives "2 days ago".
            d < 2880 -> "yesterday"
            else -> "${d / 1440} days ago"
        }
    }
}
