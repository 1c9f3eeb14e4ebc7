/*
 * Runs Settings screen flows from Home under Robolectric. The tests choose a walk mode and then
 * check the script, add another store found by name and then look up one of its cars, and run the
 * store check on two sites. checkStore opens Home with the given site and starts the check from
 * Settings. The store checks have long timeouts.
 */
package app.obnovio

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.runComposeUiTest
import kotlin.time.Duration.Companion.minutes
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @Test
    fun theWalkModeChosenInSettingsShapesTheScript() = runComposeUiTest {
        startHome()
        onNodeWithContentDescription("Settings").performClick()
        // Selecting Full detail is the only change; closing then returns to Home.
        onNodeWithText("Full detail").performScrollTo().performClick()
        onNodeWithContentDescription("Close").performScrollTo().performClick()
        waitForText("VIN or stock #")
        onNodeWithText("2026 Porsche 911 Carrera GTS").performScrollTo().performClick()
        waitForText("The script")
        val car = app.obnovio.model.Vehicle.samples.first()
        // Builds the script with the same customer, salesperson and dealer name the demo screen
        // uses, so its lines match what is shown.
        fun lines(mode: app.obnovio.services.WalkMode) =
            app.obnovio.services.ScriptBuilder.build(mode, car, "", "Sam Rivers", "LotTake Demo Store").lines.map { it.text }
        // Lines that only the FULL mode produces. first() throws if the two modes gave the same
        // lines.
        val onlyInFull = lines(app.obnovio.services.WalkMode.FULL) - lines(app.obnovio.services.WalkMode.QUICK).toSet()
        // An exact match, so a QUICK script that only contains part of the line does not pass.
        waitForText(onlyInFull.first(), substring = false)
    }

    @Test
    fun anOtherStoreAddedFromASearchIsReadByTheLookup() = runComposeUiTest {
        val settings = startHome()
        onNodeWithContentDescription("Settings").performClick()
        onNodeWithText("Add a store by name").performScrollTo().performTextInput("Lakeside Motors")
        onNodeWithText("Search").performScrollTo().performClick()
        // An exact match, so the Add button is found and not other text containing "Add".
        waitForText("Add", substring = false)
        onNodeWithText("Add").performScrollTo().performClick()
        assertEquals(listOf("https://www.lakeside-motors.example"), settings.otherStoreList.map { it.website })
        onNodeWithContentDescription("Close").performScrollTo().performClick()
        waitForText("VIN or stock #")
        // The demo store has no website, so L2303 can only be found through the added store.
        lookUp("L2303")
        waitForText("2023 Toyota RAV4", 45_000)
    }

    /** Runs the store check of [site] from Settings. */
    private fun androidx.compose.ui.test.ComposeUiTest.checkStore(site: String) {
        startHome(site)
        onNodeWithContentDescription("Settings").performClick()
        onNodeWithText("Check my site").performScrollTo().performClick()
    }

    @Test
    fun theStoreCheckGradesTheCarsOfTheSite() = runComposeUiTest(testTimeout = 4.minutes) {
        checkStore("https://www.lakeside-motors.example")
        waitForText("dealercom: ", 200_000)
        // The grade text must follow within a second of the platform line appearing.
        waitForText(" full, ", 1_000)
    }

    @Test
    fun theStoreCheckOfALotWithNoCarsSaysSo() = runComposeUiTest(testTimeout = 3.minutes) {
        checkStore("https://www.empty-lot.example")
        // A lot with no listings ends with this message rather than a grade.
        waitForText("Couldn't find any cars", 150_000)
    }
}
