/*
 * Tests AppSettings' list of other stores and the Usage event log. The store test shows that
 * adding the dealer's own site is skipped, that a store on an existing host replaces the old
 * entry, and that removal by bare host works. The usage test seeds a 61-day-old event, logs two
 * new ones, and polls the events endpoint until the lookup it sent appears.
 */
package app.obnovio

import android.content.Context
import app.obnovio.services.Http
import app.obnovio.services.Usage
import kotlinx.coroutines.delay
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import standin.StandInServer

@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    /**
     * Built on shared preferences named "t" from the Robolectric application.
     */
    private val settings = AppSettings(RuntimeEnvironment.getApplication().getSharedPreferences("t", Context.MODE_PRIVATE))

    @Test
    fun otherStoresSkipTheOwnSiteAndReplaceBySite() {
        settings.dealerWebsite = "https://www.lakeside-motors.example"
        // Skipped because it is the dealer's own host, even with no scheme and with a path.
        settings.addOtherStore("Own", "www.lakeside-motors.example/used", "dealercom")
        settings.addOtherStore("Hill", "hill-cars.example", "")
        settings.addOtherStore("Bay", "https://bay.example", "dealeron")
        // Same host as Hill, so it replaces that entry. The result is Bay then Hill Cars, with the
        // replacement moved to the end.
        settings.addOtherStore("Hill Cars", "https://hill-cars.example/new/", "dealercom")
        assertEquals(listOf(AppSettings.Store("Bay", "https://bay.example", "dealeron"),
            AppSettings.Store("Hill Cars", "https://hill-cars.example/new/", "dealercom")), settings.otherStoreList)
        settings.removeOtherStore("bay.example")
        assertEquals(listOf("Hill Cars"), settings.otherStoreList.map { it.name })
    }

    @Test
    fun usageKeepsSixtyDaysAndSendsLookupsOfARealStore() = runBlocking {
        StandInServer.start()
        // The L keeps the sum in Long: 61 × 86,400,000 = 5,270,400,000 ms, which is beyond Int.
        val old = System.currentTimeMillis() - 61L * 24 * 60 * 60 * 1000
        settings.usageLog = JSONArray().put(JSONObject().put("e", "VIDEO_RECORDED").put("t", old)).toString()
        settings.dealerName = "Lakeside Motors"
        settings.salespersonName = "Sam Rivers"
        Usage.log(settings, Usage.Event.VIDEO_RECORDED)
        Usage.log(settings, Usage.Event.CAR_LOOKED_UP)
        // The 61-day-old entry is pruned when the new ones are logged: 1 + 2 − 1 = 2.
        assertEquals(2, JSONArray(settings.usageLog).length())
        // Only the new VIDEO_RECORDED counts this week; the pruned one is gone.
        assertEquals(1, Usage.countThisWeek(settings, Usage.Event.VIDEO_RECORDED))
        var sent = ""
        // Sending runs on its own, so the endpoint is polled up to 50 times, 100 ms apart (about 5
        // s).
        for (i in 0 until 50) {
            sent = Http.request("https://events.example/rest/v1/events")?.body.orEmpty()
            if ("car_looked_up" in sent) break
            delay(100)
        }
        // The body is an array of JSON strings, each holding an event object; the last
        // car_looked_up is used.
        val lookup = JSONArray(sent).let { a -> (0 until a.length()).map { JSONObject(a.getString(it)) } }.last { it.getString("event") == "car_looked_up" }
        // Only the first word of "Sam Rivers" is sent as consultant.
        assertEquals("Sam", lookup.getString("consultant"))
    }
}
