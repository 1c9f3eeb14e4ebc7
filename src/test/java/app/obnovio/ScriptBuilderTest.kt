/*
 * Calls ScriptBuilder.build directly with sample vehicles. The first test checks the intro, the
 * closing and the feature lines of a FULL walkaround. The second checks that an empty customer
 * name still gets a greeting.
 */
package app.obnovio

import app.obnovio.model.ScriptLine
import app.obnovio.model.Vehicle
import app.obnovio.services.Closer
import app.obnovio.services.ScriptBuilder
import app.obnovio.services.WalkMode
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class ScriptBuilderTest {
    @Test
    fun buildsAWalkaroundThatNamesTheCarAndItsFeatures() {
        val car = Vehicle.samples.first()
        // The arguments are walk mode, car, customer, salesperson and dealer, with the closer
        // given by name.
        val script = ScriptBuilder.build(WalkMode.FULL, car, "Dana", "Sam", "Lot Motors", closer = Closer.TEST_DRIVE)
        val intro = script.lines.first()
        assertEquals(ScriptLine.Kind.INTRO, intro.kind)
        // The intro names both the customer and the car's exterior colour.
        assertTrue(intro.text, intro.text.contains("Dana") && intro.text.contains(car.exteriorColor))
        assertEquals(ScriptLine.Kind.CLOSING, script.lines.last().kind)
        // The last line is exactly the closer's own line for this car.
        assertEquals(Closer.TEST_DRIVE.lineFor(car), script.lines.last().text)
        val spoken = script.lines.joinToString(" ") { it.text }
        assertTrue(spoken, spoken.contains(car.model))
        // A FULL script has at least three FEATURE lines.
        assertTrue(script.lines.count { it.kind == ScriptLine.Kind.FEATURE } >= 3)
    }

    @Test
    fun anEmptyCustomerNameStillGreets() {
        // Every name is empty; the greeting falls back to "Hey there!" rather than naming no one.
        val script = ScriptBuilder.build(WalkMode.QUICK, Vehicle.samples[1], "", "", "")
        assertTrue(script.lines.first().text.startsWith("Hey there!"))
    }
}
