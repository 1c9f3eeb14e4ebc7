/*
 * Builds short headline stats for a vehicle from its spec fields, falling back to regex matches
 * over its lowercased feature text. stats adds candidates in a fixed priority: power, 0 to 60 and
 * engine first, then drivetrain and seats only as fillers. The private engine helper sorts the
 * powertrain into a display value and a label.
 */
package app.obnovio.ui

import app.obnovio.model.Vehicle
import app.obnovio.services.shortSpec

/** Picks up to three headline stats for a car. */
object StickerStats {

    data class Stat(val value: String, val unit: String, val label: String)

    fun stats(car: Vehicle): List<Stat> {
        val out = mutableListOf<Stat>()
        /**
         * Features are joined with spaces and lowercased so the lowercase regexes and substring
         * checks can match a phrase in any feature.
         */
        val lower = car.features.joinToString(" ").lowercase()

        // Power — real spec field first, then scrape the feature list
        val hp = car.horsepower.trim().ifEmpty {
            // For example, "320 horsepower" in the features yields "320".
            Regex("""(\d{2,4}) horsepower""").find(lower)?.groupValues?.get(1) ?: ""
        }
        /**
         * Non-numeric or non-positive values add nothing; "296.5" rounds to "297".
         */
        hp.toDoubleOrNull()?.takeIf { it > 0 }?.let {
            out.add(Stat(Math.round(it).toString(), "hp", "POWER"))
        }

        // 0 to 60
        val zero = (car.specs["B_ZeroToSixty"] ?: "").trim().ifEmpty {
            // For example, "0 to 60 in 3.4 seconds" yields "3.4"; a value from the spec map is
            // used as-is.
            Regex("""(?:0 to 60|zero to sixty) (?:in|takes) (\d+(?:\.\d+)?)""")
                .find(lower)?.groupValues?.get(1) ?: ""
        }
        if (zero.isNotEmpty()) out.add(Stat(zero, "sec", "0 TO 60"))

        // Engine
        val engine = engine(car, lower)
        if (engine != null) out.add(engine)

        if (out.size < 3 && car.drivetrain.isNotEmpty()) {
            out.add(Stat(car.drivetrain.shortSpec(), "", "DRIVE"))
        }
        /**
         * Seats are shown only for vehicles with three or more seat rows.
         */
        if (out.size < 3 && (car.seatRows.toIntOrNull() ?: 0) >= 3 && car.seats.isNotEmpty()) {
            out.add(Stat(car.seats, "", "SEATS"))
        }

        // Nothing with fewer than two stats, at most three
        return if (out.size < 2) emptyList() else out.take(3)
    }

    private fun engine(car: Vehicle, lower: String): Stat? {
        val e = car.electrification.lowercase()
        // Electric vehicles return early, so the hybrid and turbo labels never apply to them.
        if (e.contains("bev") || e.contains("battery electric") || car.fuelType.lowercase() == "electric") {
            return Stat("EV", "", "ALL ELECTRIC")
        }
        val boosted = car.turbo.isNotEmpty() || "turbo" in lower
        val twin = "twin-turbo" in lower || "biturbo" in lower || "twin turbo" in lower
        // Hybrid labels win over turbo ones. Twin is checked before boosted because "twin-turbo"
        // also contains "turbo", which makes boosted true as well.
        val sub = when {
            e.contains("phev") || e.contains("plug") -> "PLUG-IN HYBRID"
            e.contains("hybrid") || e.contains("hev") -> "HYBRID"
            twin -> "TWIN-TURBO"
            boosted -> "TURBO"
            car.displacementL.isNotEmpty() -> "${car.displacementL} LITER"
            else -> "ENGINE"
        }
        // firstOrNull keeps the first match, so list order sets priority, for example inline six
        // ahead of inline four.
        val arch = listOf(
            "v12" to "V12", "v10" to "V10", "v8" to "V8", "v6" to "V6",
            "flat-six" to "Flat 6", "flat six" to "Flat 6", "boxer" to "Boxer",
            "inline-six" to "Inline 6", "inline six" to "Inline 6", "straight-six" to "Inline 6",
            "inline-four" to "Inline 4", "four-cylinder" to "4-cyl",
            "three-cylinder" to "3-cyl",
        ).firstOrNull { lower.contains(it.first) }?.second

        // For features such as "twin-turbo v8", the stat is V8 labelled TWIN-TURBO. With neither
        // an architecture match nor a cylinder count, it returns null and no engine stat is added.
        return if (arch != null) Stat(arch, "", sub)
        else if (car.engineCylinders.isNotEmpty()) Stat("${car.engineCylinders}-cyl", "", sub)
        else null
    }
}
