/*
 * Tests DealerSiteReader and IPacketReader, which load pages in WebViews, under Robolectric. Each
 * call runs through withMainLooper: the reader works on an IO thread while the test thread keeps
 * draining the main looper, where the WebView work is posted. After the readers finish, the tests
 * check the parsed fields and that no ChromiumWebView is left in its live set.
 */
package app.obnovio

import android.os.Looper
import app.obnovio.services.DealerSiteReader
import app.obnovio.services.IPacketReader
import kotlinx.coroutines.DelicateCoroutinesApi
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import standin.ChromiumWebView
import standin.StandInServer

/** Runs [block] off the main thread while the main looper (where the WebViews live) keeps turning. */
@OptIn(DelicateCoroutinesApi::class)
fun <T> withMainLooper(block: suspend () -> T): T {
    // GlobalScope is used so the block is not tied to the test thread, which stays free to pump
    // the looper below.
    val job = GlobalScope.async(Dispatchers.IO) { block() }
    // Without this loop, main-thread work the block waits on would never run and the job would
    // hang. The 10 ms sleep keeps the poll from spinning.
    while (!job.isCompleted) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
    // One more drain lets tasks posted just before the job ended run before the caller asserts,
    // such as a page being torn down.
    shadowOf(Looper.getMainLooper()).idle()
    // The job is already complete, so await returns at once; if the block threw, await rethrows
    // that exception here.
    return runBlocking { job.await() }
}

@RunWith(RobolectricTestRunner::class)
class BrowserTest {
    /**
     * Runs before every test, so each test finds StandInServer started.
     */
    @Before
    fun server() = StandInServer.start()

    @Test
    fun detectNamesThePlatformThatTheHomePageShows() {
        assertEquals("teamvelocity", withMainLooper { DealerSiteReader().detect("bayview-auto.example") })
        assertEquals("porsche", withMainLooper { DealerSiteReader().detect("https://www.riverside-porsche.example") })
        // Each page, never attached to a window, is destroyed once it is read.
        assertTrue(ChromiumWebView.live.isEmpty())
    }

    @Test
    fun readsAVehiclePageFoundThroughTheSitemap() {
        // The third argument names the platform up front. The !! makes the test fail outright if
        // nothing is read.
        val r = withMainLooper { DealerSiteReader().read("5YJ3E1EA2KF444555", "maple-auto.example", "dealeron") }!!
        assertEquals("Pearl White", r.exterior)
        assertEquals("Black Vegan Leather", r.interior)
        // Mileage comes back as a plain digit string with no separators.
        assertEquals("35120", r.miles)
        assertEquals("M4455", r.stock)
        assertTrue(r.features.toString(), "It has a panoramic glass roof." in r.features)
        // Exactly three photos are expected from this page.
        assertEquals(3, r.photos.size)
    }

    @Test
    fun iPacketGivesColoursAndUpholsteryOfAListedCarOnly() {
        val ip = withMainLooper { IPacketReader.read("1C4RJFBG2MC555666") }!!
        assertEquals("Velvet Red Pearl", ip.exterior)
        assertEquals("Black Leather", ip.upholstery)
        assertTrue(ip.highlights.toString(), "power liftgate" in ip.highlights)
        // A VIN with no listing reads as null rather than as an empty result.
        assertNull(withMainLooper { IPacketReader.read("1HGCV1F30NA000000") })
    }
}
