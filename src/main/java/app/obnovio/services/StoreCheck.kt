/*
 * check builds an InventoryService and runs lookupStock inside a coroutine scope. On success it
 * collects notes from empty fields and the lookup trail, counts the lines of a FULL script and
 * grades by feature count, colors and horsepower. Nothing is kept between calls.
 */
package app.obnovio.services

import app.obnovio.model.Vehicle
import kotlinx.coroutines.coroutineScope

/**
 * Looks up a VIN, grades how complete its data is, and notes what the lookup
 * found and what it is missing (colors, horsepower, transmission, features).
 * A failed lookup grades MISSING with the error as its note.
 */
object StoreCheck {
    enum class Grade(val label: String) {
        FULL("Full"), OK("OK"), THIN("Thin"), MISSING("Not found")
    }

    data class Car(
        val vin: String,
        val title: String,
        val grade: Grade,
        val notes: List<String>,
        val lines: Int,
    )

    suspend fun check(vin: String, website: String, platform: String): Car {
        val v: Vehicle = try {
            InventoryService("", website, platform)
                .let { coroutineScope { lookupStock(it, vin) } }
        } catch (e: Exception) {
            return Car(vin, vin, Grade.MISSING, listOf(e.message ?: "Couldn't read this car"), 0)
        }
        val notes = mutableListOf("${v.features.size} features")
        if (v.exteriorColor.isEmpty()) notes += "no color"
        if (v.interiorColor.isEmpty()) notes += "no interior"
        if (v.horsepower.isEmpty()) notes += "no horsepower"
        if (v.transmission.isEmpty()) notes += "no transmission"
        /**
         * Trail entries that start with "Not on" are dropped, so "A · Not on B · C" adds A and C.
         */
        v.specs["LookupTrail"]?.split(" · ")
            ?.filter { !it.startsWith("Not on") }?.let { notes.addAll(it) }
        if (v.features.isNotEmpty()) notes += "Lines: " + v.features.take(12).joinToString(" | ")
        val lines = try {
            // A failing script build leaves lines at 0 instead of failing the whole check.
            ScriptBuilder.build(WalkMode.FULL, v, "", "Dusty", "the store").lines.size
        } catch (e: Exception) {
            0
        }
        val colors = v.exteriorColor.isNotEmpty() && v.interiorColor.isNotEmpty()
        val grade = when {
            // For example, 8 features with both colors and horsepower give FULL, 5 features with
            // horsepower only give OK, and 3 features always give THIN.
            v.features.size >= 8 && colors &&
                v.horsepower.isNotEmpty() -> Grade.FULL
            v.features.size >= 4 && (colors ||
                v.horsepower.isNotEmpty()) -> Grade.OK
            else -> Grade.THIN
        }
        /**
         * An empty title falls back to the VIN.
         */
        return Car(vin, v.title.ifEmpty { vin }, grade, notes, lines)
    }
}
