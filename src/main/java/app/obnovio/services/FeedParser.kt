/*
 * Looks up one vehicle in an inventory feed fetched over HTTP. The response body becomes rows of
 * string maps: JSON when the trimmed body starts with "[" or "{", otherwise CSV. Both row builders
 * lowercase and trim keys through normalize, so the all-lowercase alias lists used by value can
 * find them. find scans the rows, and the first row whose stock number or VIN matches the query is
 * turned into a Vehicle by vehicle.
 */
package app.obnovio.services

import app.obnovio.model.Vehicle
import org.json.JSONArray
import org.json.JSONObject

/** JSON / CSV inventory feed lookup. */
object FeedParser {

    /**
     * Returns null on a failed request, a non-2xx status or no match. The query itself is never
     * uppercased, so callers must pass it in uppercase; "abc123" can never match.
     */
    suspend fun find(query: String, feedURL: String): Vehicle? {
        val r = Http.request(feedURL, timeoutMs = 20_000) ?: return null
        if (r.code !in 200..299) return null
        val body = r.body.trim()
        val rows = if (body.startsWith("[") || body.startsWith("{")) jsonRows(body) else csvRows(body)
        for (row in rows) {
            // Rows are checked in feed order, so with duplicate stock numbers or VINs the first
            // row wins.
            if (value(row, STOCK).uppercase() == query || value(row, VIN).uppercase() == query) {
                return vehicle(row)
            }
        }
        return null
    }

    /**
     * Each property takes the first non-empty value among its aliases, or "" when none is present.
     */
    fun vehicle(row: Map<String, String>): Vehicle = Vehicle().apply {
        stockNumber = value(row, STOCK)
        vin = value(row, VIN).uppercase()
        year = value(row, listOf("year", "modelyear"))
        make = value(row, listOf("make"))
        model = value(row, listOf("model"))
        trim = value(row, listOf("trim", "series"))
        bodyStyle = value(row, listOf("body", "bodystyle", "body_style"))
        exteriorColor = value(row, listOf("exteriorcolor", "exterior_color", "extcolor", "color"))
        interiorColor = value(row, listOf("interiorcolor", "interior_color", "intcolor"))
        drivetrain = value(row, listOf("drivetrain", "drive", "drivetype"))
        transmission = value(row, listOf("transmission"))
        engineCylinders = value(row, listOf("cylinders", "enginecylinders"))

        // Only spec names whose aliases yield a non-empty value end up in the map, so absent specs
        // are missing keys rather than empty strings.
        specs = mapOf(
            "Miles" to listOf("miles", "mileage", "odometer"),
            "Certified" to listOf("certified", "cpo", "iscertified"),
            "InteriorMaterial" to listOf("interiormaterial", "interior_material", "upholstery", "seattrim"),
            "EngineDescription" to listOf("engine", "enginedescription", "engine_description"),
            "MPGCity" to listOf("citympg", "city_mpg", "mpgcity", "epacity"),
            "MPGHighway" to listOf("highwaympg", "hwympg", "highway_mpg", "mpghighway", "epahighway"),
            "Condition" to listOf("type", "newused", "new/used", "condition", "status"),
            "ExtColorGeneric" to listOf("genericexteriorcolor", "extcolorgeneric"),
            "Description" to listOf("description", "comments", "sellercomments", "dealercomments")
        ).mapNotNull { (key, keys) ->
            val v = value(row, keys)
            if (v.isNotEmpty()) key to v else null
        }.toMap()

        val opts = value(row, listOf("options", "features", "equipment", "packages", "optionsdescription",
            "installedoptions", "factoryoptions", "highlights"))
        // Splits on "|", ";" and ",", so "Sunroof, Nav|Heated Seats" gives three features. JSON
        // arrays joined with "|" by jsonRows split back the same way.
        features = opts.split('|', ';', ',').map { it.trim() }.filter { it.isNotEmpty() }
        val photos = value(row, listOf("imageurls", "images", "photos", "photourls", "imagelist"))
        // Keeps only entries starting with "http". The first becomes photoURL and at most 24 are
        // stored; with none, the existing photoURL and photos are left unchanged.
        val list = photos.split('|', ',').map { it.trim() }.filter { it.startsWith("http") }
        list.firstOrNull()?.let { photoURL = it }
        if (list.isNotEmpty()) this.photos = list.take(24)
    }

    /**
     * Keys must match exactly, so callers pass lowercase aliases to match normalized row keys.
     */
    private fun value(row: Map<String, String>, keys: List<String>): String {
        for (k in keys) row[k]?.let { if (it.isNotEmpty()) return it }
        return ""
    }

    private fun normalize(key: String) = key.lowercase().trim()

    /**
     * Takes a top-level array, or the first of "vehicles", "inventory", "data" or "results" found
     * in a top-level object. A parse error or no such array yields an empty list.
     */
    private fun jsonRows(body: String): List<Map<String, String>> {
        val array: JSONArray = try {
            if (body.startsWith("[")) JSONArray(body) else {
                val d = JSONObject(body)
                d.optJSONArray("vehicles") ?: d.optJSONArray("inventory") ?: d.optJSONArray("data")
                    ?: d.optJSONArray("results") ?: return emptyList()
            }
        } catch (_: Exception) { return emptyList() }

        val result = mutableListOf<Map<String, String>>()
        for (i in 0 until array.length()) {
            val dict = array.optJSONObject(i) ?: continue
            val row = mutableMapOf<String, String>()
            for (k in dict.keys()) {
                // Strings are kept, numbers and booleans are stringified, and arrays keep only
                // their string elements joined with "|"; nested objects and nulls are dropped.
                when (val v = dict.opt(k)) {
                    is String -> row[normalize(k)] = v
                    is Number, is Boolean -> row[normalize(k)] = v.toString()
                    is JSONArray -> row[normalize(k)] = (0 until v.length())
                        .mapNotNull { j -> v.opt(j) as? String }.joinToString("|")
                    else -> {}
                }
            }
            result.add(row)
        }
        return result
    }

    /**
     * Character-by-character parser in which a doubled quote inside quotes is a literal quote, and
     * commas and line breaks inside quotes stay in the field.
     */
    private fun csvRows(body: String): List<Map<String, String>> {
        val rows = mutableListOf<List<String>>()
        var field = StringBuilder()
        var record = mutableListOf<String>()
        var inQuotes = false
        var i = 0
        while (i < body.length) {
            val ch = body[i]
            when {
                inQuotes -> {
                    if (ch == '"') {
                        if (i + 1 < body.length && body[i + 1] == '"') { field.append('"'); i++ } else inQuotes = false
                    } else field.append(ch)
                }
                ch == '"' -> inQuotes = true
                ch == ',' -> { record.add(field.toString()); field.setLength(0) }
                ch == '\n' || ch == '\r' -> {
                    // Skips the "\n" of a "\r\n" pair so the pair ends only one record.
                    if (ch == '\r' && i + 1 < body.length && body[i + 1] == '\n') i++
                    record.add(field.toString()); field.setLength(0)
                    // Drops blank lines, where every field is empty.
                    if (record.any { it.isNotEmpty() }) rows.add(record)
                    record = mutableListOf()
                }
                else -> field.append(ch)
            }
            i++
        }
        // Flushes the last record when the body has no trailing newline.
        record.add(field.toString())
        if (record.any { it.isNotEmpty() }) rows.add(record)
        // The first non-blank row is the header. Short rows simply lack trailing keys, extra
        // columns are ignored, and values are trimmed.
        val header = rows.firstOrNull()?.map { normalize(it) } ?: return emptyList()
        return rows.drop(1).map { cols ->
            buildMap { header.forEachIndexed { idx, h -> if (idx < cols.size) put(h, cols[idx].trim()) } }
        }
    }

    private val STOCK = listOf("stock", "stocknumber", "stock_number", "stock #", "stockno")
    private val VIN = listOf("vin", "vehicleidentificationnumber")
}
