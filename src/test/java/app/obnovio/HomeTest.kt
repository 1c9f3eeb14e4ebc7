/*
 * Drives the Home screen through Compose UI tests under Robolectric. startHome launches the app in
 * demo mode with a salesperson name and, if a site is given, a dealer website on the dealercom
 * platform; it returns the AppSettings so tests can inspect stored state. lookUp types into the
 * lookup field and presses the button. The tests then wait for the resulting car screen or message
 * and check recents and the usage log.
 */
package app.obnovio

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import app.obnovio.model.Vehicle
import app.obnovio.services.Closer
import app.obnovio.services.Interest
import app.obnovio.services.RecentCustomers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Opens Home in the demo store, with [site] as its website when given. */
@OptIn(ExperimentalTestApi::class)
fun androidx.compose.ui.test.ComposeUiTest.startHome(site: String = "", prepare: (AppSettings) -> Unit = {}): AppSettings {
    // Captured from inside the startApp callback; the !! at the end fails if that callback never
    // ran.
    var settings: AppSettings? = null
    startApp { s ->
        s.startDemo(); s.salespersonName = "Sam Rivers"
        // Dealer fields are set only when a site is given, so the default Home has no dealer
        // website.
        if (site.isNotEmpty()) { s.dealerName = "Lakeside Motors"; s.dealerWebsite = site; s.dealerPlatform = "dealercom" }
        // prepare runs after the defaults, so it can add data, like a recent customer, before Home
        // first shows.
        prepare(s); settings = s
    }
    // Home is ready once its lookup field shows this label.
    waitForText("VIN or stock #")
    return settings!!
}

@OptIn(ExperimentalTestApi::class)
fun androidx.compose.ui.test.ComposeUiTest.lookUp(query: String) {
    onNodeWithText("VIN or stock #").performTextInput(query)
    onNodeWithText("Look it up").performClick()
}

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    @Test
    fun aVinTypedInTheDemoStoreOpensTheDecodedCar() = runComposeUiTest {
        val settings = startHome()
        lookUp("1HGCV1F33NA012345")
        // A long timeout (45 s) covers the lookup and decode.
        waitForText("2022 Honda Accord", 45_000)
        assertEquals("1HGCV1F33NA012345", settings.recents.first().vin)
        // Splitting on the quoted event name gives one more piece than there are matches: a log
        // naming the event once splits into 2 pieces, so 2 − 1 = 1 lookup was logged.
        assertEquals(1, settings.usageLog.split("\"CAR_LOOKED_UP\"").size - 1)
    }

    @Test
    fun aStockNumberOpensThatCarFromTheDealerSite() = runComposeUiTest {
        // The site carries its scheme and www, as a user would type it.
        val settings = startHome("https://www.lakeside-motors.example")
        lookUp("L2102")
        waitForText("2021 BMW X5", 45_000)
        val car = settings.recents.first()
        assertEquals("Carbon Black Metallic", car.exteriorColor)
        assertEquals("L2102", car.stockNumber)
        // Failure messages print the whole feature list.
        assertTrue(car.features.toString(), car.features.any { "panoramic" in it })
    }

    @Test
    fun aVinTwoShortSaysSo() = runComposeUiTest {
        startHome()
        // Fifteen characters against the 17 a VIN needs, hence "missing 2".
        lookUp("1HGCV1F33NA0123")
        waitForText("so it's missing 2")
    }

    @Test
    fun aFollowUpOpensItsCar() = runComposeUiTest {
        // The entry is recorded before Home appears, so Dana Cole is listed as a follow-up with
        // Vehicle.samples[3].
        startHome { s -> RecentCustomers.record(s, RecentCustomers.Entry("Dana Cole", setOf(Interest.SAFETY), Closer.TEST_DRIVE, Vehicle.samples[3], System.currentTimeMillis())) }
        onNodeWithText("Dana Cole").performClick()
        waitForText("Civic Type R")
        // Closing the car goes back to Home, whose lookup field shows again.
        onNodeWithContentDescription("Close").performClick()
        waitForText("VIN or stock #")
    }
}
