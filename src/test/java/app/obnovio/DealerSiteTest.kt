package app.obnovio

import app.obnovio.services.DealerSiteReader
import app.obnovio.services.RemoteRules
import app.obnovio.services.InventoryService
import app.obnovio.services.StoreAccess
import app.obnovio.services.VinDecoder
import app.obnovio.services.lookupStock
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import standin.StandInServer

class DealerSiteTest {
    companion object {
        /**
         * A bare host with no scheme; other tests build full URLs from it.
         */
        const val SITE = "lakeside-motors.example"

        @BeforeClass @JvmStatic
        fun server() = StandInServer.start()
    }

    @Test
    fun readsACarFromTheDealerSite() = runBlocking {
        // Called with no platform argument, unlike the calls below that pass "dealercom".
        val r = DealerSiteReader().read("5UXCR6C00M9D67890", SITE)!!
        assertEquals("Carbon Black Metallic", r.exterior)
        assertEquals("Cognac Vernasca Leather", r.interior)
        assertEquals("27010", r.miles)
        assertEquals("L2102", r.stock)
        assertEquals("335", r.horsepower)
        assertEquals("8-speed automatic", r.transmission)
        assertEquals(4, r.photos.size)
        assertTrue(r.features.toString(), "It has a panoramic glass roof." in r.features)
        // priced is a separate collection from features; "Premium Package" is looked for there by
        // name.
        assertTrue(r.priced.toString(), "Premium Package" in r.priced)
    }

    @Test
    fun aVinNotOnTheLotReadsAsNothing() = runBlocking {
        // A VIN the site does not list gives null, not an exception.
        assertNull(DealerSiteReader().read("3FA6P0H7XLR111222", SITE, "dealercom"))
    }

    @Test
    fun findsTheVinOfAStockNumber() = runBlocking {
        // The stock number is given in lower case and still matches the listing stored as L2303.
        assertEquals("2T3P1RFV8PW123456", DealerSiteReader().findVIN("l2303", "https://www.$SITE/", "dealercom"))
        assertNull(DealerSiteReader().findVIN("NOPE1", SITE, "dealercom"))
    }

    @Test
    fun servedRulesNameThePlatformAndWordFeatures() = runBlocking {
        // refresh must come first; platformFor reads the rules it loads.
        RemoteRules.refresh()
        assertEquals("dealercom", RemoteRules.platformFor("http://www.$SITE/used"))
        // An unknown host gives an empty string, not null.
        assertEquals("", RemoteRules.platformFor("elsewhere.example"))
        // A known feature name is turned into a sentence; "Floor Mats" yields nothing, so the list
        // has one entry.
        assertEquals(listOf("Puddle lamps light up the ground when you open the door."),
            DealerSiteReader.goodFeatures(listOf("Puddle Lamps", "Floor Mats")))
    }

    @Test
    fun theLicenceServerKnowsNoStore() = runBlocking {
        assertEquals(StoreAccess.Result.NotFound, StoreAccess.unlock("ABCD-EFGH-JKMN"))
        // A code that is not well formed also gives NotFound rather than a different result.
        assertEquals(StoreAccess.Result.NotFound, StoreAccess.unlock("not a code"))
    }

    @Test
    fun theInventoryFeedAnswersAStockNumberAndTheDecoderFillsTheRest() = runBlocking {
        // The feed maps stock number l2201 to a VIN, and the decoder supplies colour and body
        // style for that VIN.
        val car = coroutineScope { lookupStock(InventoryService("https://www.$SITE/inventory-feed.csv"), "l2201") }
        assertEquals("1HGCV1F33NA012345", car.vin)
        assertEquals("Platinum White Pearl", car.exteriorColor)
        // Lower-casing makes the check independent of how the decoder capitalises the body style.
        assertEquals("sedan/saloon", car.bodyStyle.lowercase())
    }

    @Test
    fun theDecoderRefusesAMalformedVinAndOneItDoesNotKnow() = runBlocking {
        // A lower-case VIN is accepted; the year comes back as a string.
        assertEquals("2019", VinDecoder.decode("5yj3e1ea2kf444555").year)
        // The last character is the letter O, which VINs never use. The test compares the thrown
        // message to invalidVIN's message.
        assertEquals(VinDecoder.invalidVIN.message, runCatching { VinDecoder.decode("5YJ3E1EA2KF44455O") }.exceptionOrNull()?.message)
        // Well formed but unknown to the decoder, so the message is notFound's.
        assertEquals(VinDecoder.notFound.message, runCatching { VinDecoder.decode("ZZZ3E1EA2KF444555") }.exceptionOrNull()?.message)
    }
}
