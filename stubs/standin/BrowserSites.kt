// Stand-in dealer websites of the other platforms in stubs/data/inventory.json, shaped as the
// app's browser readers parse them (Team Velocity, DealerInspire, DealerOn with its sitemap, a
// Porsche dealer and its porsche.com inventory), plus the iPacket and BMW brochure pages of the
// data file's cars. Pages are computed from the request and the data file.
package standin

import org.json.JSONArray
import org.json.JSONObject

class BrowserSite(private val site: JSONObject, private val origin: String) {
    private val cars: List<JSONObject> = site.getJSONArray("cars").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    fun answer(path: String, query: String): Triple<Int, String, String> {
        val vin = Regex("[a-hj-npr-z0-9]{17}", RegexOption.IGNORE_CASE).find(path)?.value?.uppercase()
            ?: Regex("_dFR\\[vin]\\[0]=([A-Z0-9]{17})").find(java.net.URLDecoder.decode(query, "UTF-8"))?.groupValues?.get(1)
        val car = cars.firstOrNull { it.getString("vin") == vin }
        val platform = site.getString("platform")
        return when {
            platform == "porsche" && origin.endsWith(".porsche.com") -> porsche(path, query, car)
            platform == "porsche" -> Triple(302, "https://${site.getString("porscheHost")}/", "")
            path == "/" -> page(site.getString("name"), home(platform))
            path == "/sitemap.xml" -> Triple(200, "application/xml", "<?xml version=\"1.0\"?><urlset>" +
                cars.joinToString("") { "<url><loc>$origin${vdpPath(it)}</loc></url>" } + "</urlset>")
            platform == "teamvelocity" -> teamVelocity(path, car)
            platform == "dealerinspire" && path.endsWith("-vehicles/") -> page("Search", nav() +
                (car?.let { "<a href=\"$origin${vdpPath(it)}\">${title(it)}</a>" } ?: "<p>No matches</p>"))
            car != null && path == vdpPath(car) -> page(title(car), vdp(car))
            else -> notFound()
        }
    }

    private fun home(platform: String) = when (platform) {
        "teamvelocity" -> cars.joinToString("") { "<a href=\"/viewdetails/${kind(it)}/${it.getString("vin").lowercase()}\">${title(it)}</a>" }
        "dealerinspire" -> "<script src=\"https://cdn.dealerinspire.com/site.js\"></script>" + nav()
        else -> "<script>window.dealeron = {site: true};</script>" + nav()
    } + "<h1>${site.getString("name")}</h1>"

    /** Enough links that a search page with no match reads as complete. */
    private fun nav() = (1..55).joinToString("") { "<a href=\"/page-$it/\">Page $it</a>" }

    private fun kind(car: JSONObject) = if (car.optBoolean("certified")) "cpo" else "used"
    private fun title(car: JSONObject) = "${car.getString("year")} ${car.getString("make")} ${car.getString("model")} ${car.getString("trim")}"
    private fun vdpPath(car: JSONObject) = "/inventory/${car.getString("year")}-${car.getString("make")}-${car.getString("model").replace(" ", "-")}-${car.getString("vin").lowercase()}/"
    private fun names(car: JSONObject, key: String) = car.getJSONArray(key).let { a -> (0 until a.length()).map { a.get(it).let { v -> if (v is JSONArray) v.getString(0) else if (v is JSONObject) v.getString("name") else v.toString() } } }
    private fun photos(car: JSONObject) = (1..car.optInt("photos")).joinToString("") { "<img src=\"$origin/photos/${car.getString("vin")}-$it.jpg\">" }
    private fun list(items: List<String>) = "<ul>" + items.joinToString("") { "<li>$it</li>" } + "</ul>"

    private fun teamVelocity(path: String, car: JSONObject?): Triple<Int, String, String> = when {
        path.startsWith("/api/Inventory/vehicle") && car != null -> Triple(200, "application/json", JSONObject()
            .put("options", (names(car, "options") + "ABS brakes" + "Air Conditioning").joinToString(", ")).toString())
        path.startsWith("/inventory/") -> page("Inventory", cars.joinToString("") {
            "<div><p>${title(it)}</p><p>Stock #: ${it.getString("stock")}</p><p>VIN: ${it.getString("vin")}</p>" +
                "<a href=\"/viewdetails/${kind(it)}/${it.getString("vin").lowercase()}\">Details</a></div>"
        })
        car != null && path == "/viewdetails/${kind(car)}/${car.getString("vin").lowercase()}" -> page(title(car),
            "<h1>${title(car)}</h1><p>VIN: ${car.getString("vin")}</p><p>Exterior: ${car.getString("exterior")}</p>" +
                "<p>Interior: ${car.getString("interior")}</p><p>Mileage: ${car.getString("miles")}</p><p>Stock: ${car.getString("stock")}</p>" +
                "<h2>VEHICLE DETAILS</h2><h2>Equipped with features you'll love</h2>" + list(names(car, "equipment")) +
                "<p>This vehicle is ready for a test drive.</p>" + photos(car))
        else -> page("Back to inventory", "<a href=\"/\">Back to inventory</a><p>${"This vehicle is no longer available. ".repeat(60)}</p>")
    }

    /** A generic vehicle page: JSON-LD, labelled values and the equipment list. */
    private fun vdp(car: JSONObject): String {
        val ld = JSONObject().put("@type", "Car").put("vehicleIdentificationNumber", car.getString("vin"))
            .put("color", car.getString("exterior")).put("vehicleInteriorColor", car.getString("interior"))
            .put("mileageFromOdometer", JSONObject().put("value", car.getString("miles"))).put("name", title(car))
        fun row(label: String, value: String) = "<div><span>$label</span><span>$value</span></div>"
        return "<script type=\"application/ld+json\">$ld</script><h1>${title(car)}</h1>" + row("VIN", car.getString("vin")) +
            row("Exterior Color:", car.getString("exterior")) + row("Interior Color:", car.getString("interior")) +
            row("Mileage:", car.getString("miles")) + row("Stock #:", car.getString("stock")) +
            "<h2>Features</h2>" + list(names(car, "equipment")) + photos(car)
    }

    private fun porsche(path: String, query: String, car: JSONObject?): Triple<Int, String, String> {
        if (path == "/en/inventory/porsche/search") {
            val cond = Regex("condition=([a-z_]+)").find(query)?.groupValues?.get(1)
            val page = Regex("page=(\\d+)").find(query)?.groupValues?.get(1)?.toInt() ?: 1
            val hits = cars.filter { c -> page == 1 && cond == (if (c.optBoolean("certified")) "porsche_approved" else "used") }
            return page("Inventory", hits.joinToString("") { c ->
                val ld = JSONObject().put("@type", "Car").put("vehicleIdentificationNumber", c.getString("vin"))
                    .put("color", c.getString("exterior")).put("vehicleInteriorColor", "Standard Interior in " + c.getString("interior"))
                    .put("mileageFromOdometer", JSONObject().put("value", c.getString("miles").filter { it.isDigit() }))
                    .put("image", JSONArray((1..c.optInt("photos")).map { "$origin/photos/${c.getString("vin")}-$it.jpg" }))
                    .put("offers", JSONObject().put("url", "$origin/en/inventory/porsche/${c.getString("vin")}"))
                "<script type=\"application/ld+json\">$ld</script>"
            })
        }
        if (car != null) return page(title(car), "<h1>${title(car)}</h1><h2>Equipment Highlights</h2>" + list(names(car, "equipment")) +
            "<h2>Included Options</h2>" + list(names(car, "packages")) + "<h2>Standard Equipment</h2>" +
            list(listOf("443 hp (331 kW)", "Apple CarPlay", "Navigation system")) + photos(car))
        return page(site.getString("name"), "<h1>${site.getString("name")}</h1>")
    }

    companion object {
        fun page(title: String, body: String) = Triple(200, "text/html",
            "<!DOCTYPE html><html><head><title>$title</title></head><body>$body</body></html>")

        fun notFound() = Triple(404, "text/html", "<html><body>Page not found</body></html>")

        /** www.ipacket.info/VIN: the car's colours, upholstery and highlights, or "Vehicle Not Found". */
        fun iPacket(car: JSONObject?): Triple<Int, String, String> {
            car ?: return page("iPacket", "<p>Vehicle Not Found</p>")
            val eq = car.getJSONArray("equipment").let { a -> (0 until a.length()).map { a.getJSONArray(it).getString(0).lowercase() } }
            return page("iPacket", "<h1>${car.getString("year")} ${car.getString("make")} ${car.getString("model")}</h1>" +
                "<p>VIN ${car.getString("vin")}</p><div>Exterior Color:</div><div>${car.getString("exterior").uppercase()}</div>" +
                "<div>Interior Color:</div><div>${car.getString("interior").uppercase()}</div>" +
                "<p>${car.getString("exterior")} over ${car.getString("interior")} upholstery</p><h2>Highlights include</h2>" +
                "<p>${eq.dropLast(1).joinToString(", ")} and ${eq.last()}.</p><h3>Notes</h3>")
        }

        /** eve.vsr.aws.bmw.cloud/brochure/VIN for BMW cars, with its equipment request; else "not available". */
        fun brochure(path: String, car: JSONObject?): Triple<Int, String, String> {
            if (car == null || car.getString("make") != "BMW") return page("Brochure", "<p>Brochure is not available</p>")
            val names = car.getJSONArray("equipment").let { a -> (0 until a.length()).map { a.getJSONArray(it).getString(0) } }
            if (path.startsWith("/content/requests/")) {
                val options = JSONArray().put(JSONObject().put("code", "P1").put("name", car.getString("exterior")).put("isPaint", true))
                    .put(JSONObject().put("code", "U1").put("name", car.getString("interior")).put("isUpholstery", true))
                names.forEachIndexed { i, n -> options.put(JSONObject().put("code", "O$i").put("name", n)) }
                return Triple(200, "application/json", JSONObject().put("derivedProperties", JSONObject().put("options", options)).toString())
            }
            return page("Brochure", "<p>The ${car.getString("year")} BMW ${car.getString("model")} ${car.getString("trim")}</p>" +
                "<h2>Featured Packages</h2><p>${car.getString("exterior")}</p><p>${car.getString("interior")}</p>" +
                "<h2>Specifications</h2><p>Engine Horsepower (bhp @ rpm)</p><p>335 @ 5,500</p><p>Transmission</p><p>8-Speed Automatic</p>" +
                "<h2>Packages &amp; Options</h2>" + names.joinToString("") { "<p>$it</p>" } +
                "<p>The information shown is for this vehicle.</p>" +
                "<script>fetch('/content/requests/${car.getString("vin")}');</script>")
        }
    }
}
