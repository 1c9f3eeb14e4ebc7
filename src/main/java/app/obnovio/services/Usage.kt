package app.obnovio.services

import app.obnovio.AppSettings
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Usage counters kept as a JSON log in the settings (last 60 days), with
 * selected events also sent to the events endpoint.
 */
object Usage {
    enum class Event { APP_OPENED, CAR_LOOKED_UP, VIDEO_RECORDED, VIDEO_SHARED, TEXT_COPIED }

    fun log(settings: AppSettings, event: Event) {
        val now = System.currentTimeMillis()
        // This is 60 days in milliseconds.
        val cutoff = now - 60L * 24 * 60 * 60 * 1000
        // An unparseable log starts over empty, and non-object entries are dropped while trimming.
        val log = runCatching { JSONArray(settings.usageLog) }.getOrDefault(JSONArray())
        val trimmed = JSONArray()
        for (i in 0 until log.length()) {
            val o = log.optJSONObject(i) ?: continue
            // An entry without "t" reads as 0 and is trimmed.
            if (o.optLong("t") >= cutoff) trimmed.put(o)
        }
        trimmed.put(JSONObject().put("e", event.name).put("t", now))
        settings.usageLog = trimmed.toString()
        upload(settings, event)
    }

    /**
     * Sends lookups, recordings and shares to the events endpoint. Skipped when
     * no store name is set or in demo mode; only the store, the consultant's
     * first name, the platform and the install id go with the event.
     */
    private const val ENDPOINT =
        "https://events.example/rest/v1/events"
    private const val PUBLIC_KEY = "YOUR_PUBLISHABLE_KEY"

    private fun upload(settings: AppSettings, event: Event) {
        // install_id is minted on the first event that actually gets sent.
        val name = when (event) {
            Event.CAR_LOOKED_UP -> "car_looked_up"
            Event.VIDEO_RECORDED -> "video_recorded"
            Event.VIDEO_SHARED -> "video_shared"
            else -> return
        }
        val store = settings.dealerName
        if (store.isEmpty() || settings.demoMode) return
        if (settings.installId.isEmpty()) settings.installId = UUID.randomUUID().toString()
        val body = JSONObject()
            .put("event", name)
            .put("store", store.take(120))
            .put("consultant", settings.salespersonName.trim().substringBefore(" ").take(60))
            .put("platform", "android")
            .put("app_version", "")
            .put("install_id", settings.installId)
            .put("mode", "")
            .toString()
        // The send is fire-and-forget on IO, so logging never waits on the network. runCatching
        // swallows failures, and a failed send is not retried.
        GlobalScope.launch(Dispatchers.IO) {
            runCatching {
                Http.request(
                    ENDPOINT, "POST",
                    mapOf("apikey" to PUBLIC_KEY, "Content-Type" to "application/json",
                        "Prefer" to "return=minimal"),
                    body, 10_000, false,
                )
            }
        }
    }

    fun countThisWeek(settings: AppSettings, event: Event): Int {
        // This is a rolling seven days back from now, not a calendar week.
        val cutoff = System.currentTimeMillis() - 7L * 24 * 60 * 60 * 1000
        // An unreadable log counts as zero.
        val arr = runCatching { JSONArray(settings.usageLog) }.getOrNull() ?: return 0
        var count = 0
        for (i in 0 until arr.length()) {
            val o = arr.optJSONObject(i) ?: continue
            if (o.optString("e") == event.name && o.optLong("t") >= cutoff) count++
        }
        return count
    }
}
