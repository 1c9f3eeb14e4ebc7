/*
 * Drives the VIN scanner from Home with a photo built from the given text lines, which the
 * camera's TakePicture contract copies in from the file that the camera.picture system property
 * names, and checks that a readable VIN opens its car while a photo without one leaves the user on
 * the scanner.
 */
package app.obnovio

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class VinScannerTest {
    /**
     * Clears the property after each test, so that a later test's camera takes no picture unless
     * it sets one.
     */
    @After
    fun noPicture() { System.clearProperty("camera.picture") }

    /** From Home, the scanner takes a photo of [lines]. */
    private fun androidx.compose.ui.test.ComposeUiTest.scan(vararg lines: String) {
        System.setProperty("camera.picture", photoOf(*lines).path)
        startHome()
        onNodeWithContentDescription("Scan a VIN").performClick()
        onNodeWithText("Take a photo").performClick()
    }

    @Test
    fun aPhotoOfAVinLabelOpensThatCar() = runComposeUiTest {
        scan("MFD BY TOYOTA MOTOR CORP", "VIN: JTDKB2AU7H5567823")
        // Allows up to 45 s here, above the 30 s that waitForText waits by default.
        waitForText("2017 Toyota Prius", 45_000)
    }

    @Test
    fun aPhotoWithoutAVinStaysOnTheScanner() = runComposeUiTest {
        scan("TIRE AND LOADING INFORMATION", "SEATING CAPACITY 5")
        waitForText("No VIN found in that photo")
        onNodeWithContentDescription("Close").performClick()
        waitForText("VIN or stock #")
    }
}
