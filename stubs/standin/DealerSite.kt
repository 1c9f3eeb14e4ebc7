// Stand-in dealer website built from one site of stubs/data/inventory.json, shaped as the app's
// readers parse a Dealer.com site: a home page carrying its siteId and DDC data layer, the
// getInventory API, vehicle pages with their included options, and a sitemap.
package standin

import org.json.JSONArray
import org.json.JSONObject

/**
 * Each request is answered from the site's JSON by path: the home page embeds the siteId and a
 * data layer of every car, a POST to getInventory filters cars by exact VIN or stock number and
 * pages them by start and pageSize, and the sitemap, CSV feed and vehicle pages are built from the
 * same car list. Any other path gives 404.
 */
class DealerSite(private val site: JSONObject, private val origin: String) {
    private val cars: List<JSONObject> = site.getJSONArray("cars").let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    fun answer(method: String, path: String, body: String): Triple<Int, String, String> = when {
        path == "/" -> html(home())
        path == "/api/widget/ws-inv-data/getInventory" && method == "POST" -> Triple(200, "application/json", inventory(JSONObject(body)))
        path == "/sitemap.xml" -> Triple(200, "application/xml", sitemap())
        path == "/inventory-feed.csv" -> Triple(200, "text/csv", feed())
        else -> cars.firstOrNull { path == link(it) }?.let { html(vehiclePage(it)) } ?: Triple(404, "text/html", "<html><body>Page not found</body></html>")
    }

    private fun html(s: String) = Triple(200, "text/html", s)

    private fun link(car: JSONObject) =
        "/used/${car.getString("make")}/${car.getString("year")}-${car.getString("make")}-${car.getString("model")}-${car.getString("vin")}.htm"

    private fun home(): String {
        val vehicles = JSONArray(cars.map { ddcVehicle(it) })
        return "<html><head><title>${site.getString("name")}</title>" +
            "<script>var DDC = {\"siteId\":\"${site.getString("siteId")}\", dataLayer: {vehicles: $vehicles}};</script>" +
            "<script src=\"https://static.dealer.com/cdn.dealer.com/ddc.js\"></script></head>" +
            "<body><h1>${site.getString("name")}</h1>" +
            cars.joinToString("") { "<a href=\"${link(it)}\">${it.getString("year")} ${it.getString("make")} ${it.getString("model")}</a>" } +
            "</body></html>"
    }

    /** The getInventory API: the cars matching the search term, one page from "start". */
    private fun inventory(req: JSONObject): String {
        val params = req.optJSONObject("inventoryParameters") ?: JSONObject()
        val term = params.optJSONArray("search")?.optString(0).orEmpty().uppercase()
        val start = params.optString("start", "0").toIntOrNull() ?: 0
        val size = req.optJSONObject("preferences")?.optString("pageSize")?.toIntOrNull() ?: 100
        val hits = cars.filter { term.isEmpty() || it.getString("vin") == term || it.getString("stock").uppercase() == term }
        val page = hits.drop(start).take(size).map { ddcCar(it) }
        return JSONObject().put("inventory", JSONArray(page))
            .put("pageInfo", JSONObject().put("totalCount", hits.size)).toString()
    }

    private fun photos(car: JSONObject) = (1..car.optInt("photos")).map { "$origin/photos/${car.getString("vin")}-$it.jpg" }

    private fun ddcCar(car: JSONObject): JSONObject {
        fun attr(name: String, value: String) = JSONObject().put("name", name).put("value", value)
        val specs = JSONArray()
        val eq = car.getJSONArray("equipment")
        for (i in 0 until eq.length()) {
            val e = eq.getJSONArray(i)
            specs.put(JSONObject().put("description", e.getString(0)).put("details", e.getString(1)))
        }
        return JSONObject()
            .put("vin", car.getString("vin"))
            .put("attributes", JSONArray(listOf(attr("stockNumber", car.getString("stock")), attr("odometer", car.getString("miles") + " miles"),
                attr("exteriorColor", car.getString("exterior")), attr("interiorColor", car.getString("interior")))))
            .put("trim", car.getString("trim"))
            .put("model", car.getString("model"))
            .put("certified", car.optBoolean("certified"))
            .put("images", JSONArray(photos(car).map { JSONObject().put("uri", it) }))
            .put("packages", car.getJSONArray("packages"))
            .put("equipment", JSONArray().put(JSONObject().put("specifications", specs)))
            .put("link", link(car))
    }

    /** The data layer's shape of a car, as the in-page scripts read it. */
    private fun ddcVehicle(car: JSONObject): JSONObject = JSONObject()
        .put("vin", car.getString("vin")).put("exteriorColor", car.getString("exterior"))
        .put("interiorColor", car.getString("interior")).put("odometer", car.getString("miles"))
        .put("stockNumber", car.getString("stock")).put("certified", car.optBoolean("certified"))
        .put("link", link(car)).put("trim", car.getString("trim"))
        .put("images", JSONArray(photos(car).map { JSONObject().put("uri", it) }))

    private fun vehiclePage(car: JSONObject): String {
        val options = car.getJSONArray("options")
        val json = (0 until options.length()).joinToString(",") { i ->
            val o = options.getJSONObject(i)
            "{\"msrPrice\":${o.getDouble("price")},\"extendedDescription\":${JSONObject.quote(o.getString("detail"))}," +
                "\"textMap\":{\"description\":${JSONObject.quote(o.getString("name"))}}}"
        }
        return "<html><head><title>${car.getString("year")} ${car.getString("make")} ${car.getString("model")}</title>" +
            "<script>window.inventoryData = {\"includedOptions\":[$json]};</script></head>" +
            "<body><h1>${car.getString("year")} ${car.getString("make")} ${car.getString("model")} ${car.getString("trim")}</h1>" +
            "<p>VIN: ${car.getString("vin")}</p><p>Stock #: ${car.getString("stock")}</p></body></html>"
    }

    /** The inventory feed as CSV, options joined by '|'. */
    private fun feed(): String = "Stock,VIN,Year,Make,Model,Trim,ExteriorColor,InteriorColor,Miles,Certified,Options\n" +
        cars.joinToString("") { c ->
            val eq = c.getJSONArray("equipment").let { a -> (0 until a.length()).map { a.getJSONArray(it).getString(0) } }
            listOf("stock", "vin", "year", "make", "model", "trim", "exterior", "interior", "miles").joinToString(",") { "\"${c.getString(it)}\"" } +
                ",${c.optBoolean("certified")},\"${eq.joinToString("|")}\"\n"
        }

    private fun sitemap(): String = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><urlset>" +
        cars.joinToString("") { "<url><loc>$origin${link(it)}</loc></url>" } + "</urlset>"
}
