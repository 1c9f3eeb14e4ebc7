/*
 * Turns a dealer page, given as text leaves plus its title, URL and JSON-LD blocks, into a Result
 * holding colors, mileage, stock, certification and feature lines. parseGeneric reads sources in a
 * set order: VIN-matched JSON-LD, then labeled leaf pairs, then title and URL, then options
 * sections and a bounded loose scan. Most fields are filled only while still empty, so earlier
 * sources win. premiumOptions and section cut named regions out of the leaf list, and combineSeats
 * folds separate seat sentences into one. The companion functions keep no state, and each
 * parseGeneric call builds its own Result.
 */
package app.obnovio.services

import org.json.JSONArray
import org.json.JSONObject

class DealerSiteReader {
    companion object {

        /** Generic reader for sites with no dedicated parser: JSON-LD vehicle data for VIN-matched
         *  colors, mileage and certification, labeled fields, installed and premium options, and a
         *  loose feature pass over the page from the VIN line on. */
        fun parseGeneric(leaves: List<String>, title: String, url: String, ld: List<String>, vin: String): Result {
            // Every source below writes into r, and exterior, interior and miles are set only
            // while still empty, so JSON-LD values take precedence over labeled leaves.
            val r = Result()

            for (raw in ld) {
                // This text check runs before any parsing, so a block is parsed only if it names a
                // VIN field or a Car or Vehicle type.
                if (!raw.contains("vehicleIdentificationNumber") && !raw.contains("\"Car\"") && !raw.contains("\"Vehicle\"")) continue
                val objs = ArrayList<JSONObject>()
                // Malformed JSON drops the whole block, and the loop moves on to the next one.
                try {
                    val t = raw.trim()
                    // A top-level array contributes each of its object elements, and optJSONObject
                    // skips elements that are not objects.
                    if (t.startsWith("[")) JSONArray(t).let { a -> for (i in 0 until a.length()) a.optJSONObject(i)?.let { objs.add(it) } }
                    else {
                        val o = JSONObject(t); objs.add(o)
                        // Objects inside @graph are added after the wrapper itself, so the wrapper
                        // and each graph member are all checked.
                        o.optJSONArray("@graph")?.let { g -> for (i in 0 until g.length()) g.optJSONObject(i)?.let { objs.add(it) } }
                    }
                } catch (_: Exception) { continue }
                for (o in objs) {
                    val id = o.optString("vehicleIdentificationNumber", "").uppercase()
                    // Objects with no VIN are still used, and only an object naming a different
                    // VIN, compared in uppercase, is skipped.
                    if (id.isNotEmpty() && id != vin.uppercase()) continue
                    (o.opt("color") as? String)?.let { if (r.exterior.isEmpty() && it.length < 40) r.exterior = it }
                    (o.opt("vehicleInteriorColor") as? String)?.let { if (r.interior.isEmpty() && it.length < 40) r.interior = it }
                    // Only the first mileage value is taken, and it is turned into a string before
                    // digitsOnly because it may be a number or a string.
                    if (r.miles.isEmpty()) o.optJSONObject("mileageFromOdometer")?.opt("value")?.let { r.miles = digitsOnly(it.toString()) }
                    (o.opt("name") as? String)?.lowercase()?.let { if (it.contains("certified")) r.certified = true }
                    // optInt gives -1 when the owner count is missing, so only an explicit 1 adds
                    // the line.
                    if (o.optInt("numberOfPreviousOwners", -1) == 1) r.features.add("It's a one-owner car.")
                }
            }

            // Value shown after the first leaf matching one of the names, unless that leaf is itself a label.
            fun value(labels: Set<String>, names: List<String>): String {
                for (i in leaves.indices) {
                    if (leaves[i].trim().lowercase() !in names) continue
                    // If the matching leaf is the last one, there is no value and the search ends
                    // with an empty string.
                    val next = leaves.getOrNull(i + 1)?.trim() ?: return ""
                    // When the next leaf is another label, as with 'Exterior:' followed by
                    // 'Interior:', this match is skipped and later matches are tried.
                    if (next.lowercase() !in labels) return next
                }
                return ""
            }

            // Leaves are trimmed and lowercased before being compared with these, so every entry
            // must be lowercase.
            val labels = setOf(
                "exterior", "exterior:", "exterior color", "exterior color:", "ext. color", "ext. color:", "ext color:",
                "interior", "interior:", "interior color", "interior color:", "int. color", "int. color:", "int color:",
                "mileage", "mileage:", "odometer", "odometer:", "miles:",
                "stock", "stock:", "stock #", "stock #:", "stock number", "stock number:",
            )
            if (r.exterior.isEmpty()) r.exterior = value(labels, listOf("exterior color", "exterior color:", "exterior:", "ext. color:", "ext. color", "ext color:"))
            if (r.interior.isEmpty()) r.interior = value(labels, listOf("interior color", "interior color:", "interior:", "int. color:", "int. color", "int color:"))
            if (r.miles.isEmpty()) r.miles = digitsOnly(value(labels, listOf("mileage:", "mileage", "odometer", "odometer:", "miles:")))
            // Unlike the other fields, stock is written every time, and it becomes an empty string
            // when no label matches.
            r.stock = value(labels, listOf("stock #:", "stock #", "stock:", "stock number", "stock number:"))
            if (title.lowercase().contains("certified") || url.lowercase().contains("certified")) r.certified = true
            // The CARFAX badge is matched ignoring case, while the other two badges must match
            // exactly; the contains check keeps a second one-owner line from being added after
            // JSON-LD added one.
            if (leaves.any { it.equals("CARFAX One-Owner", true) || it == "1-Owner" || it == "One Owner" } && !r.features.contains("It's a one-owner car.")) r.features.add("It's a one-owner car.")

            // Installed and premium options first, then a loose pass over the page body starting at
            // the VIN line; features found only by the loose pass are also kept as unverified.
            for (f in goodFeatures(installedOptions(leaves) + premiumOptions(leaves))) {
                // Features keep their insertion order, and any line already present, including the
                // one-owner line, is not added again.
                if (!r.features.contains(f)) r.features.add(f)
            }
            // When no leaf contains the VIN, indexOfFirst gives -1, so the scan starts at the top
            // of the page.
            val start = leaves.indexOfFirst { it.uppercase().contains(vin.uppercase()) }.coerceAtLeast(0)
            // At most 900 leaves are taken before the short-line filter runs, so a leaf of 90 or
            // more characters still uses up one of the 900.
            val body = leaves.drop(start).take(900).filter { it.length < 90 }
            val loose = mutableListOf<String>()
            for (f in goodFeatures(body)) if (!r.features.contains(f)) { r.features.add(f); loose.add(f) }
            // The new lines are appended to any unverified entries already in r rather than
            // replacing them.
            r.unverified = r.unverified + loose
            return r
        }

        /** Reads the "Premium Options & Packages" section: package names, plus up to five items from
         *  each "Includes: ..." line, until a stop heading or 90 leaves. */
        fun premiumOptions(leaves: List<String>): List<String> {
            // The heading must match exactly, with no trimming or case folding.
            val start = leaves.indexOfFirst { it == "Premium Options & Packages" || it == "Options & Packages" }
            if (start < 0) return emptyList()
            val stops = listOf("Specifications", "Vehicle Details", "Disclaimer", "Similar Vehicles", "Payment", "Price Details", "Contact Us", "Schedule", "Features")
            val out = mutableListOf<String>()
            var i = start + 1
            // The window ends 90 leaves after the heading, so at most 89 leaves are read.
            outer@ while (i < minOf(leaves.size, start + 90)) {
                // Stop headings are compared against the untrimmed leaf.
                if (stops.any { leaves[i] == it }) break@outer
                val line = leaves[i].trim()
                if (line.startsWith("Includes:")) {
                    // take(5) runs before the filter, so rejected items still count toward the
                    // five; 'Includes: A, B Package, C' yields A and C.
                    line.removePrefix("Includes:").split(",").map { it.trim() }.take(5).forEach {
                        if (it.length < 70 && !it.lowercase().contains("package") && !it.lowercase().contains("metallic") && it !in out) out.add(it)
                    }
                } else if (!line.contains("$") && line.length < 60 && line !in out && !line.lowercase().startsWith("requires")) {
                    // Any other line counts as a package name unless it has a dollar sign, is 60
                    // characters or longer, repeats, or starts with 'requires'.
                    out.add(line)
                }
                i++
            }
            return out
        }

        /** Merges two or more seat lines into one sentence, placed where the first seat line was. */
        fun combineSeats(lines: List<String>): List<String> {
            fun list(a: List<String>): String = a.joinToString(" and ")

            val seatLines = setOf(
                "It has heated seats.", "It has ventilated seats to keep you cool.",
                "The seats even have a massage function.", "Memory seats remember your settings.",
                "It has leather seats.", "It has Nappa leather, the really soft stuff.",
                "The seats are a premium leatherette, soft and easy to care for.",
                "The seats are MB-Tex, soft and easy to care for.",
                "The seats are SensaTec, soft and easy to care for.",
                "It has Vernasca leather seats.",
            )
            // found keeps duplicates, so the same seat line appearing twice is enough to trigger a
            // merge.
            val found = lines.filter { it in seatLines }
            val first = lines.indexOfFirst { it in seatLines }
            if (first < 0 || found.size < 2) return lines
            // Only one material is named, and the first matching branch wins, in the order Nappa,
            // Vernasca, MB-Tex, SensaTec, leather, leatherette.
            val material = when {
                found.contains("It has Nappa leather, the really soft stuff.") -> "Nappa leather "
                found.contains("It has Vernasca leather seats.") -> "Vernasca leather "
                found.contains("The seats are MB-Tex, soft and easy to care for.") -> "MB-Tex "
                found.contains("The seats are SensaTec, soft and easy to care for.") -> "SensaTec "
                found.contains("It has leather seats.") -> "leather "
                found.contains("The seats are a premium leatherette, soft and easy to care for.") -> "leatherette "
                else -> ""
            }
            val feels = mutableListOf<String>()
            if (found.contains("It has heated seats.")) feels.add("heated")
            if (found.contains("It has ventilated seats to keep you cool.")) feels.add("ventilated")
            val extras = mutableListOf<String>()
            if (found.contains("Memory seats remember your settings.")) extras.add("memory settings")
            if (found.contains("The seats even have a massage function.")) extras.add("a massage function")
            // With heated, memory and leather lines, the result is 'The leather seats are heated,
            // with memory settings'. With only material lines and no comfort or extras, nothing is
            // merged and lines come back unchanged.
            val sentence = if (feels.isNotEmpty())
                "The ${material}seats are ${list(feels)}" + (if (extras.isNotEmpty()) ", with " + list(extras) else "")
            else if (extras.isNotEmpty()) "The ${material}seats have ${list(extras)}"
            else return lines
            // The merged sentence replaces the first seat line and every other seat line is
            // dropped, so [heated, 'X', leather, memory] becomes [merged, 'X'].
            return lines.mapIndexedNotNull { i, s -> if (i == first) "$sentence." else if (s in seatLines) null else s }
        }

        /** Leaves after the first one equal to `start` (ignoring case), up to a line starting with a
         *  stop or `max` leaves away. */
        fun section(leaves: List<String>, start: String, stops: List<String>, max: Int): List<String> {
            // Only the first occurrence of the start heading is used.
            val i = leaves.indexOfFirst { it.equals(start, true) }
            if (i < 0) return emptyList()
            val out = mutableListOf<String>()
            var k = i + 1
            // The check k - i <= max allows up to max leaves, and a stop matches as a
            // case-insensitive prefix; start 'Features' with max 3 over [Features, a, b, c, d]
            // gives [a, b, c].
            while (k < leaves.size && k - i <= max && stops.none { leaves[k].startsWith(it, true) }) {
                out.add(leaves[k]); k++
            }
            return out
        }
    }
}
