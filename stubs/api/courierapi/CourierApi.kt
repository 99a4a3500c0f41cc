/*
 * Stand-in for the courier HTTP JSON API that every screen of the app talks to, which can't be had
 * here. A small server on the JDK's com.sun.net.httpserver, on 127.0.0.1: it answers each request
 * that the app makes from in-memory tables seeded from courier-api-data.json beside it, keeps all
 * that is posted (SDRs, their rows and updates, package status, history, translog, geoloc, uploaded
 * files) and answers later queries from it. Every request must carry the data file's x-token.
 *
 * Alone: mvn -q test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=courierapi.CourierApi
 * (port from -Dcourierapi.port, default 8765).
 */
package courierapi

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URLDecoder
import org.json.JSONArray
import org.json.JSONObject

/**
 * Answers each exchange in handle, which serves one request at a time under the instance lock. It
 * rejects a missing or wrong x-token with 401, splits the raw path into decoded segments (a
 * literal plus stays a plus), and serves GET /img/<name> from uploads. Otherwise it sends POST to
 * post and every other method to get, and a null answer becomes 404. Besides upload and img,
 * routes match on segment count and later segments, never the first. Tables live in the seeded db,
 * and table returns its row objects, so update changes rows in place and later GETs see the
 * change.
 */
class CourierApi(port: Int = 0, seed: File = File(System.getProperty("courierapi.data", "stubs/api/courier-api-data.json"))) {
    private val db = JSONObject(seed.readText())
    val token: String = db.getString("token")
    val uploads = HashMap<String, ByteArray>()
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    val url: String get() = "http://127.0.0.1:" + server.address.port

    init {
        server.createContext("/") { exchange -> exchange.use { handle(it) } }
    }

    fun start(): CourierApi = apply { server.start() }

    fun stop() = server.stop(0)

    /** The rows of one table, live: what is posted shows here. */
    fun table(name: String): List<JSONObject> = db.getJSONArray(name).let { a -> (0 until a.length()).map { a.getJSONObject(it) } }

    private fun add(name: String, row: JSONObject) {
        db.getJSONArray(name).put(row)
    }

    private fun rows(list: List<JSONObject>) = JSONObject().put("data", JSONArray(list))
    private fun kind(kind: String, message: String? = null) = JSONObject().put("kind", kind).put("message", message)
    private val success get() = kind("success")

    @Synchronized
    private fun handle(exchange: HttpExchange) {
        if (exchange.requestHeaders.getFirst("x-token") != token) {
            return send(exchange, 401, kind("error", "invalid token").toString().toByteArray())
        }
        val path = exchange.requestURI.rawPath.trim('/').split('/').map { URLDecoder.decode(it.replace("+", "%2B"), "UTF-8") }
        val body = exchange.requestBody.readBytes()
        if (exchange.requestMethod == "GET" && path.size == 2 && path[0] == "img") {
            val file = uploads[path[1]] ?: return send(exchange, 404, ByteArray(0))
            return send(exchange, 200, file, "image/jpeg")
        }
        val answer: Any? = if (exchange.requestMethod == "POST") post(path, exchange.requestHeaders.getFirst("Content-Type"), body) else get(path)
        if (answer == null) send(exchange, 404, kind("error", "no such resource").toString().toByteArray())
        else send(exchange, 200, answer.toString().toByteArray())
    }

    private fun get(path: List<String>): JSONObject? = when {
        path.size == 3 && path[1] == "version" -> rows(table("apps").filter { it.getString("appsId") == path[2] })
        path.size == 3 && path[1] == "device" -> rows(table("devices").filter { it.getString("devId") == path[2] })
        path.size == 4 && path[1] == "courier" -> rows(table("couriers")
            .filter { it.getString("usrName") == path[2] && it.getString("password") == path[3] }
            .map { JSONObject(it, arrayOf("usrId", "usrEmail", "usrFullName", "usrName")) })
        path.size == 4 && path[1] == "trans" && path[2] == "data" -> rows(orders(path[3], delivered = false))
        path.size == 4 && path[1] == "trans" && path[2] == "pod" -> rows(orders(path[3], delivered = true))
        path.size == 3 && path[1] == "shipment" && path[2] == "undelive" -> rows(undelivered())
        path.size == 5 && path[1] == "awbonsdr" -> rows(table("dsdr")
            .filter { it.getString("sdrhawb") == path[3] && it.getString("sdrDdate") == path[4] }
            .map { row -> JSONObject(row.toString()).put("usrFullName", courier(sdr(row)?.optString("driver"))?.optString("usrFullName")) })
        path.size == 2 && path[1] == "reason" -> rows(table("reasons"))
        path.size == 2 && path[1] == "undelreason" -> rows(table("undelreasons"))
        else -> null
    }

    private fun post(path: List<String>, contentType: String?, body: ByteArray): Any? {
        if (path == listOf("upload")) return upload(contentType, body)
        val json = JSONObject(String(body))
        return when {
            path.size == 2 && path[1] in setOf("history", "translog", "geoloc") -> success.also { add(path[1], json) }
            path.size == 2 && path[1] == "sdr" -> success.also { add("sdr", json) }
            path.size == 2 && path[1] == "dsdr" -> when {
                table("sdr").none { it.getString("sdrno") == json.optString("cltbhsdr_sdrno") } -> kind("error", "no such SDR")
                shipment(json.optString("sdrhawb")) == null -> kind("error", "no such shipment")
                else -> success.also { add("dsdr", json.put("dsdrid", ((table("dsdr").maxOfOrNull { it.getString("dsdrid").toInt() } ?: 0) + 1).toString())) }
            }
            path.size == 3 && path[1] == "dsdr" -> update(table("dsdr").firstOrNull { it.getString("dsdrid") == path[2] }, json)
            path.size == 3 && path[1] == "packages" -> update(shipment(path[2]), json)
            else -> null
        }
    }

    private fun update(row: JSONObject?, json: JSONObject): JSONObject {
        row ?: return kind("error", "no such record")
        json.keys().forEach { row.put(it, json.get(it)) }
        return success
    }

    private fun shipment(hawb: String) = table("shipments").firstOrNull { it.getString("trnNOHAWB") == hawb }
    private fun sdr(row: JSONObject) = table("sdr").firstOrNull { it.getString("sdrno") == row.getString("cltbhsdr_sdrno") }
    private fun courier(usrId: String?) = table("couriers").firstOrNull { it.getString("usrId") == usrId }

    /** A courier's dsdr rows, newest first, with the consignee of each shipment. */
    private fun orders(usrId: String, delivered: Boolean) = table("dsdr")
        .filter { sdr(it)?.optString("driver") == usrId && (it.optString("sdrPodStatus") == "pod") == delivered }
        .sortedByDescending { it.getString("dsdrid").toInt() }
        .map { row ->
            val shipment = shipment(row.getString("sdrhawb"))
            JSONObject(row.toString()).put("sdrno", row.getString("cltbhsdr_sdrno"))
                .put("sdrRemaks", row.opt("sdrRemaks") ?: JSONObject.NULL)
                .put("trnConsName", shipment?.optString("trnConsName"))
                .put("trnConsAlm1", shipment?.optString("trnConsAlm1"))
        }

    /** Shipments not delivered yet, with their latest dsdr row where they are on an SDR. */
    private fun undelivered() = table("shipments").filter { it.optString("trStatus") != "pod" }.map { s ->
        val hawb = s.getString("trnNOHAWB")
        val last = table("dsdr").lastOrNull { it.getString("sdrhawb") == hawb }
        JSONObject(s.toString()).put("sdrhawb", hawb).put("sdrDdate", s.getString("trnDate"))
            .put("dsdrid", last?.getString("dsdrid") ?: "").put("sdrno", last?.getString("cltbhsdr_sdrno") ?: "")
            .put("sdrRemaks", last?.opt("sdrRemaks") ?: JSONObject.NULL)
    }

    /** Keeps the multipart part "file" under its file name, to be served again under /img/. */
    private fun upload(contentType: String?, body: ByteArray): JSONArray {
        val boundary = contentType?.substringAfter("boundary=", "")?.trim('"').orEmpty()
        val text = String(body, Charsets.ISO_8859_1)
        val part = text.split("--$boundary").firstOrNull { it.contains("name=\"file\"") }
        val name = part?.let { Regex("filename=\"([^\"]+)\"").find(it)?.groupValues?.get(1) }
        if (boundary.isEmpty() || part == null || name == null) {
            return JSONArray().put(JSONObject().put("error", "Error").put("message", "No file uploaded"))
        }
        uploads[name] = part.substringAfter("\r\n\r\n").removeSuffix("\r\n").toByteArray(Charsets.ISO_8859_1)
        return JSONArray().put(JSONObject().put("error", "Success").put("message", "File $name uploaded"))
    }

    private fun send(exchange: HttpExchange, status: Int, bytes: ByteArray, type: String = "application/json") {
        exchange.responseHeaders.set("Content-Type", type)
        exchange.sendResponseHeaders(status, if (bytes.isEmpty()) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    companion object {
        @JvmStatic
        fun main(args: Array<String>) {
            val api = CourierApi(System.getProperty("courierapi.port", "8765").toInt()).start()
            println("courier API stand-in on ${api.url}, x-token ${api.token}")
        }
    }
}
