/*
 * Exercises the script screen of the sample Porsche through Compose UI tests. openSample opens it
 * from Home. The tests check the greeting as the customer name changes, that a line turned off is
 * stored in CarMemory and still off when the car is reopened, and that a window-sticker photo made
 * by photoOf fills colours and features. The photo reaches the app through the camera.picture
 * system property, which is always cleared afterwards.
 */
package app.obnovio

import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.runComposeUiTest
import androidx.compose.ui.semantics.SemanticsProperties
import app.obnovio.model.Vehicle
import app.obnovio.services.CarMemory
import java.awt.Color
import java.awt.Font
import java.awt.image.BufferedImage
import java.io.File
import javax.imageio.ImageIO
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A photo for the camera stand-in: black text drawn on white, one line each. */
fun photoOf(vararg lines: String): File {
    // Height is 120 plus 90 per line; five lines give 570 px.
    val img = BufferedImage(1400, 120 + 90 * lines.size, BufferedImage.TYPE_INT_RGB)
    val g = img.createGraphics()
    g.color = Color.WHITE; g.fillRect(0, 0, img.width, img.height)
    // Black monospace text, 44 pt, on the white background filled above.
    g.color = Color.BLACK; g.font = Font("DejaVu Sans Mono", Font.PLAIN, 44)
    // Baselines start at y = 110 and step 90 px, so each line keeps its own band.
    lines.forEachIndexed { i, l -> g.drawString(l, 60, 110 + 90 * i) }
    // Written as a PNG to a temp file, whose path is passed to the app.
    return File.createTempFile("photo", ".png").also { ImageIO.write(img, "png", it) }
}

@OptIn(ExperimentalTestApi::class)
fun androidx.compose.ui.test.ComposeUiTest.openSample(): AppSettings {
    // Opens Home in the default demo store before choosing the sample car.
    val settings = startHome()
    onNodeWithText("2026 Porsche 911 Carrera GTS").performScrollTo().performClick()
    waitForText("The script")
    return settings
}

@OptIn(ExperimentalTestApi::class)
@RunWith(RobolectricTestRunner::class)
class ScriptScreenTest {
    /**
     * The car whose CarMemory entry the tests read back.
     */
    private val car = Vehicle.samples.first()

    @Test
    fun aSampleCarOpensWithAScriptThatNamesIt() = runComposeUiTest {
        openSample()
        waitForText("Here's the Carmine Red 911 Carrera GTS")
        waitForText("Hey there!")
        onNodeWithText("Customer name").performTextInput("Dana")
        waitForText("Hey Dana!")
    }

    @Test
    fun aLineTurnedOffIsDroppedAndKeptForTheCar() = runComposeUiTest {
        val settings = openSample()
        // Returns the text of the one node containing "About "; single() fails if there are none
        // or more than one.
        fun about() = onAllNodes(hasText("About ", substring = true)).fetchSemanticsNodes().single().config[SemanticsProperties.Text].single().text
        val before = about()
        // The full text of the line starting "It rides on" is read so that the click below targets
        // that exact node.
        val line = onAllNodes(hasText("It rides on", substring = true)).fetchSemanticsNodes().single().config[SemanticsProperties.Text].single().text
        onNodeWithText(line).performScrollTo().performClick()
        // Turning the line off stores a hidden entry for this car at once.
        assertTrue(CarMemory.load(settings, car)!!.hidden.isNotEmpty())
        val after = about()
        assertTrue(before != after)
        onNodeWithContentDescription("Close").performClick()
        waitForText("VIN or stock #")
        onNodeWithText("2026 Porsche 911 Carrera GTS").performScrollTo().performClick()
        // "Reset my edits" appears on reopening because the car now has edits.
        waitForText("Reset my edits")
        // The changed "About" text survives closing and reopening.
        assertEquals(after, about())
    }

    @Test
    fun theWindowStickerFillsColoursAndFeatures() = runComposeUiTest {
        // The lines give both colours plus two priced items under OPTIONAL EQUIPMENT.
        System.setProperty("camera.picture", photoOf("Exterior: Nebula Blue", "Interior: Saddle Tan Leather",
            "OPTIONAL EQUIPMENT", "Heated Steering Wheel $350", "Ventilated Front Seats $900").path)
        try {
            val settings = openSample()
            onNodeWithText("Read the window sticker").performScrollTo().performClick()
            // Both priced items are read as features; reading the photo may take up to 45 s.
            waitForText("Read 2 features from the sticker.", 45_000)
            waitForText("Here's the Nebula Blue 911")
            onNodeWithText("Interior").performScrollTo().performClick()
            // Tapping a sticker feature adds it to the script.
            onNodeWithText("It has a heated steering wheel.").performScrollTo().performClick()
            // Only the tapped feature is stored as an addition for this car.
            assertEquals(listOf("It has a heated steering wheel."), CarMemory.load(settings, car)!!.added)
        } finally {
            // Cleared in finally so later tests do not read this photo.
            System.clearProperty("camera.picture")
        }
    }
}
