/*
 * Validates a VIN, fetches its decoded record over HTTP and maps the first result object into a
 * Vehicle. decode normalizes the input, checks it with isValidVIN and reads every field through
 * lookup, which turns missing or placeholder values into empty strings, so later steps only test
 * for emptiness. The safety table adds feature labels, and the keep list copies non-empty raw
 * values into specs. Failures surface as DecodeException.
 */
package app.obnovio.services

import app.obnovio.model.Vehicle
import java.util.Locale
import org.json.JSONObject

object VinDecoder {

    class DecodeException(message: String) : Exception(message)

    /**
     * Each read of invalidVIN or notFound builds a new exception instance rather than returning a
     * shared one.
     */
    val invalidVIN: DecodeException
        get() = DecodeException("That doesn't look like a 17-character VIN.")
    val notFound: DecodeException
        get() = DecodeException("Couldn't find details for that VIN.")

    /**
     * The input is uppercased first, so lowercase input passes, provided all 17 characters are
     * digits or letters other than I, O and Q.
     */
    fun isValidVIN(s: String): Boolean {
        val v = s.uppercase()
        if (v.length != 17) return false
        return v.all { it in '0'..'9' || (it in 'A'..'Z' && it !in "IOQ") }
    }

    /**
     * Pairs a result key with the label added to features when that key's value starts with
     * "standard", compared case-insensitively.
     */
    private val safety = listOf(
        "AdaptiveCruiseControl" to "adaptive cruise control",
        "BlindSpotMon" to "blind-spot monitoring",
        "LaneKeepSystem" to "lane keep assist",
        "ParkAssist" to "park assist",
        "AutomaticCrashNotification" to "automatic crash notification"
    )

    /**
     * Keys copied into specs when their value is non-empty; the LinkedHashMap in decode keeps this
     * order.
     */
    private val keep = listOf(
        "PlantCity", "PlantState", "PlantCountry",
        "Series", "Trim2", "BodyCabType", "BedLengthIN", "WheelBaseShort", "CurbWeightLB", "GVWR",
        "WheelSizeFront", "WheelSizeRear",
        "EngineConfiguration", "EngineKW", "EngineManufacturer", "EngineModel", "ValveTrainDesign",
        "OtherEngineInfo",
        "BatteryKWh", "BatteryType", "ChargerLevel", "ChargerPowerKW", "EVDriveUnit",
        "TopSpeedMPH",
        "Doors", "Seats", "SeatRows",
        "AdaptiveCruiseControl", "AdaptiveHeadlights", "AdaptiveDrivingBeam", "AutoReverseSystem",
        "BlindSpotIntervention", "BlindSpotMon", "CIB", "DaytimeRunningLight",
        "DynamicBrakeSupport", "ForwardCollisionWarning", "KeylessIgnition",
        "LaneCenteringAssistance", "LaneDepartureWarning", "LaneKeepSystem",
        "LowerBeamHeadlampLightSource", "ParkAssist",
        "PedestrianAutomaticEmergencyBraking", "RearAutomaticEmergencyBraking",
        "RearCrossTrafficAlert", "RearVisibilitySystem",
        "SemiautomaticHeadlampBeamSwitching", "TPMS", "AutomaticCrashNotification",
        "Manufacturer"
    )

    /**
     * Returns an empty string for an absent or JSON-null key and for the values "Not Applicable"
     * and "0", so callers treat all of these as missing; for example, a Doors value of "0" never
     * reaches specs.
     */
    private fun lookup(r: JSONObject, key: String): String {
        if (!r.has(key) || r.isNull(key)) return ""
        val s = r.optString(key, "").trim()
        return if (s == "Not Applicable" || s == "0") "" else s
    }

    /** Decode a VIN into a Vehicle via the NHTSA vPIC API. */
    suspend fun decode(s: String): Vehicle {
        val v = s.trim().uppercase()
        if (!isValidVIN(v)) throw invalidVIN

        val urlStr = "https://vpic.nhtsa.dot.gov/api/vehicles/DecodeVinValuesExtended/$v?format=json"
        val resp = Http.request(urlStr, timeoutMs = 20000)
            ?: throw DecodeException("Couldn't reach the VIN decoder. Check your connection.")

        // A malformed body, a missing Results array and an empty array each end in notFound.
        val r: JSONObject = try {
            val results = JSONObject(resp.body).getJSONArray("Results")
            results.getJSONObject(0)
        } catch (e: Exception) {
            throw notFound
        }

        val car = Vehicle()
        car.vin = v

        car.year = lookup(r, "ModelYear")
        // Title-case makes longer than four characters; shorter ones stay as they are.
        val rawMake = lookup(r, "Make")
        val make = if (rawMake.length > 4) capitalizedWords(rawMake) else rawMake
        car.make = ScriptPolish.niceMake(make)
        car.model = lookup(r, "Model")
        // Series is used only when Trim is empty.
        car.trim = listOf(lookup(r, "Trim"), lookup(r, "Series")).firstOrNull { it.isNotEmpty() } ?: ""
        car.bodyStyle = lookup(r, "BodyClass")
        car.engineCylinders = lookup(r, "EngineCylinders")

        // Empty or non-numeric text parses to null and leaves the field unset; 2.4987 is stored as
        // "2.5".
        lookup(r, "DisplacementL").toDoubleOrNull()?.let {
            car.displacementL = String.format(Locale.US, "%.1f", it)
        }
        // Rounded to a whole number, so 181.5 becomes "182".
        lookup(r, "EngineHP").toDoubleOrNull()?.let {
            car.horsepower = Math.round(it).toInt().toString()
        }

        car.fuelType = lookup(r, "FuelTypePrimary")
        car.electrification = lookup(r, "ElectrificationLevel")

        // Speed count plus transmission style, skipping empty parts.
        val speeds = lookup(r, "TransmissionSpeeds")
        var style = lookup(r, "TransmissionStyle")
        // With speeds "8" and style "Automated Manual Transmission", the result is "8-speed
        // dual-clutch"; with no speed count, only the style remains.
        if (style.lowercase().contains("automated manual")) style = "dual-clutch"
        car.transmission = listOf(if (speeds.isEmpty()) "" else "$speeds-speed", style)
            .filter { it.isNotEmpty() }.joinToString(" ")

        car.drivetrain = lookup(r, "DriveType")
        car.turbo = lookup(r, "Turbo")
        car.seats = lookup(r, "Seats")
        car.seatRows = lookup(r, "SeatRows")

        val features = ArrayList<String>()
        for ((nhtsa, label) in safety) {
            val value = lookup(r, nhtsa).lowercase()
            if (value.startsWith("standard")) features.add(label)
        }
        car.features = features
        car.doors = lookup(r, "Doors")

        val extra = LinkedHashMap<String, String>()
        for (key in keep) {
            val s = lookup(r, key)
            if (s.isNotEmpty()) extra[key] = s
        }
        car.specs = extra

        // Checked after all fields are filled: a result with neither make nor model counts as not
        // found, even if other fields were decoded.
        if (car.make.isEmpty() && car.model.isEmpty()) throw notFound

        return car
    }
}
