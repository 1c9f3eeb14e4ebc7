// Stand-in for the servers the app calls by fixed https host names: one local HTTPS server on
// 127.0.0.1:443 that answers by Host header. The JVM resolves the names to this machine through
// -Djdk.net.hosts.file=stubs/hosts and trusts its self-signed certificate (made by keytool in the
// build) through -Djavax.net.ssl.trustStore. Every answer is computed from the request and the
// data files in stubs/data.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import java.io.File
import java.io.FileInputStream
import java.net.BindException
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import org.json.JSONArray
import org.json.JSONObject

object StandInServer {
    private val data = File(System.getProperty("standin.data", "stubs/data"))
    private var server: HttpsServer? = null

    /** What events.example has been sent, in order. */
    val events = CopyOnWriteArrayList<String>()

    /** Starts the server once; a server already bound to the port (another class loader's) is used as it is. */
    @Synchronized
    fun start() {
        if (server != null) return
        val ks = KeyStore.getInstance("PKCS12")
        val pass = "changeit".toCharArray()
        FileInputStream(System.getProperty("standin.keystore", "target/standin.p12")).use { ks.load(it, pass) }
        val kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(ks, pass) }
        val ssl = SSLContext.getInstance("TLS").apply { init(kmf.keyManagers, null, null) }
        val s = try {
            HttpsServer.create(InetSocketAddress("127.0.0.1", 443), 50)
        } catch (e: BindException) {
            return
        }
        s.httpsConfigurator = HttpsConfigurator(ssl)
        s.executor = Executors.newFixedThreadPool(8) { r -> Thread(r, "standin").apply { isDaemon = true } }
        s.createContext("/") { ex -> ex.use { answer(it) } }
        s.start()
        server = s
    }

    private fun answer(ex: HttpExchange) {
        val host = (ex.requestHeaders.getFirst("Host") ?: "").substringBefore(':').lowercase()
        val path = ex.requestURI.path
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val sites = sites()
        val site = sites.firstOrNull { host == it.getString("host") || host == "www." + it.getString("host") || host == it.optString("porscheHost") }
        // The car a VIN in the path names, for the iPacket and brochure pages.
        val car by lazy {
            sites.flatMap { s -> s.getJSONArray("cars").let { a -> (0 until a.length()).map { a.getJSONObject(it) } } }
                .firstOrNull { path.uppercase().contains(it.getString("vin")) }
        }
        val (code, type, text) = when {
            host == "reader-rules.example" -> Triple(200, "application/json", File(data, "rules.json").readText())
            // The licence server always refuses: its store list is empty.
            host == "store-list.example" -> Triple(200, "application/json", "{\"stores\":{}}")
            host == "events.example" && ex.requestMethod == "POST" -> { events += body; Triple(201, "application/json", "") }
            host == "events.example" -> Triple(200, "application/json", JSONArray(events).toString())
            host == "nominatim.openstreetmap.org" -> Triple(200, "application/json", places(ex.requestURI.rawQuery.orEmpty()))
            host == "vpic.nhtsa.dot.gov" -> Triple(200, "application/json", decodeVin(path.substringAfterLast('/')))
            host == "www.ipacket.info" -> BrowserSite.iPacket(car)
            host == "eve.vsr.aws.bmw.cloud" -> BrowserSite.brochure(path, car)
            site != null && site.getString("platform") == "dealercom" -> DealerSite(site, "https://$host").answer(ex.requestMethod, path, body)
            site != null -> BrowserSite(site, "https://$host").answer(path, ex.requestURI.rawQuery.orEmpty())
            else -> Triple(404, "text/plain", "Not found")
        }
        val bytes = text.toByteArray()
        // A redirect carries its target where other answers carry their type.
        if (code == 302) ex.responseHeaders.add("Location", type) else ex.responseHeaders.add("Content-Type", "$type; charset=utf-8")
        ex.sendResponseHeaders(code, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        if (bytes.isNotEmpty()) ex.responseBody.write(bytes)
    }

    /** Nominatim's search over dealers.json: every word of q in the name or town, inside a bounded viewbox. */
    private fun places(query: String): String {
        val p = query.split("&").associate { java.net.URLDecoder.decode(it.substringBefore("="), "UTF-8") to java.net.URLDecoder.decode(it.substringAfter("=", ""), "UTF-8") }
        val words = p["q"].orEmpty().lowercase().split(" ").filter { it.isNotEmpty() && it != "car" && it != "dealership" }
        val box = p["viewbox"]?.takeIf { p["bounded"] == "1" }?.split(",")?.map { it.toDouble() }
        val all = JSONArray(File(data, "dealers.json").readText())
        val out = JSONArray()
        for (i in 0 until all.length()) {
            val d = all.getJSONObject(i)
            val text = (d.getString("name") + " " + d.getString("city")).lowercase()
            if (words.isEmpty() || words.any { it !in text }) continue
            val lat = d.getDouble("lat"); val lon = d.getDouble("lon")
            if (box != null && (lon !in box[0]..box[2] || lat !in box[3]..box[1])) continue
            val address = JSONObject()
            for (k in listOf("house_number", "road", "city", "state")) address.put(k, d.getString(k))
            out.put(JSONObject().put("name", d.getString("name")).put("lat", lat.toString()).put("lon", lon.toString())
                .put("display_name", "${d.getString("name")}, ${d.getString("city")}, ${d.getString("state")}")
                .put("address", address).put("extratags", JSONObject().put("website", d.getString("website"))))
            if (out.length() >= (p["limit"]?.toIntOrNull() ?: 20)) break
        }
        return out.toString()
    }

    /** vPIC's DecodeVinValuesExtended: make from the WMI, year from the year code, the rest by the first six characters. */
    private fun decodeVin(vin: String): String {
        val v = JSONObject(File(data, "vpic.json").readText())
        val row = JSONObject().put("VIN", vin)
        if (vin.length == 17) {
            row.put("Make", v.getJSONObject("wmi").optString(vin.take(3))).put("ModelYear", v.getJSONObject("years").optString(vin.substring(9, 10)))
            v.getJSONObject("vds").optJSONObject(vin.take(6))?.let { d -> for (k in d.keys()) row.put(k, d.get(k)) }
        }
        return JSONObject().put("Count", 1).put("Results", JSONArray().put(row)).toString()
    }

    fun sites(): List<JSONObject> {
        val arr = JSONObject(File(data, "inventory.json").readText()).getJSONArray("sites")
        return (0 until arr.length()).map { arr.getJSONObject(it) }
    }
}
