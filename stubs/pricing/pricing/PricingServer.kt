/*
 * Stand-in for the pricing API at https://api.fares.example (a server that can't be had here). A
 * small HTTPS server on 127.0.0.1:443 that computes its answers from each request: prices for the
 * classes asked for, from the city's tariffs, the distance to the city centre, the position and,
 * for couriers, the trip to the destination point. It needs a bearer token, refuses cities it does
 * not serve, and limits each token's request rate (429 with Retry-After). It also serves files
 * from a folder with HTTP Range, for the self-update download.
 * The JVM settings that point api.fares.example at this machine are in pom.xml (hosts file and
 * trust store); StubServerListener starts it before the tests.
 */
package pricing

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpsConfigurator
import com.sun.net.httpserver.HttpsServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.net.InetSocketAddress
import java.security.KeyStore
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.exp
import kotlin.math.sin
import kotlin.math.sqrt

class PricingServer(private val filesDir: File) {

    /** A served city: its centre and its price level. */
    private class City(val latitude: Double, val longitude: Double, val level: Double)

    private val cities = mapOf(
        "almaty" to City(43.238949, 76.889709, 1.0),
        "astana" to City(51.169392, 71.449074, 0.95),
        "shymkent" to City(42.34174, 69.5901, 0.8),
        "karaganda" to City(49.802826, 73.087463, 0.85),
        "aktobe" to City(50.28394, 57.16697, 0.8),
        "kokshetau" to City(53.283329, 69.383331, 0.75),
    )

    /** Base fare of each class, in tenge; couriers also pay per km of the trip. */
    private val baseFares = mapOf(
        "econom" to 450.0, "business" to 600.0, "comfortplus" to 800.0, "vip" to 1200.0,
        "premier" to 1500.0, "courier" to 400.0, "express" to 550.0,
    )
    private val perKm = 120.0
    private val rateLimit = 30
    private val rateWindowMs = 60_000L
    private val requestTimes = ConcurrentHashMap<String, MutableList<Long>>()
    private val traces = ConcurrentHashMap.newKeySet<String>()
    private var server: HttpsServer? = null

    fun start(keyStore: File, password: String, port: Int = 443) {
        val store = KeyStore.getInstance("PKCS12").apply { FileInputStream(keyStore).use { load(it, password.toCharArray()) } }
        val keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm()).apply { init(store, password.toCharArray()) }
        val tls = SSLContext.getInstance("TLS", "SunJSSE").apply { init(keys.keyManagers, null, null) }
        server = HttpsServer.create(InetSocketAddress("127.0.0.1", port), 50).apply {
            httpsConfigurator = HttpsConfigurator(tls)
            executor = Executors.newCachedThreadPool { Thread(it, "pricing-stub").apply { isDaemon = true } }
            createContext("/api/v2/pricing/route") { handle(it) { body -> route(body) } }
            createContext("/api/v2/widgets/destination-preview") { handle(it) { body -> preview(body) } }
            createContext("/api/v2/pricing/widget-diagnostics") { handle(it) { body -> diagnostics(body) } }
            createContext("/files/") { serveFile(it) }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
    }

    private fun handle(exchange: HttpExchange, answer: (JSONObject) -> Pair<Int, JSONObject>) {
        exchange.use {
            val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")?.trim().orEmpty()
            val (code, body) = when {
                exchange.requestMethod != "POST" -> 405 to JSONObject().put("error", "POST only")
                token.isEmpty() -> 401 to JSONObject().put("error", "unauthorized")
                else -> {
                    val waitMs = rateLimitWait(token)
                    if (waitMs > 0) {
                        exchange.responseHeaders.add("Retry-After", ((waitMs + 999) / 1000).toString())
                        429 to JSONObject().put("error", "too many requests")
                    } else {
                        try {
                            answer(JSONObject(exchange.requestBody.readBytes().toString(Charsets.UTF_8)))
                        } catch (e: Exception) {
                            400 to JSONObject().put("error", "bad request: ${e.message}")
                        }
                    }
                }
            }
            val bytes = body.toString().toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json; charset=utf-8")
            exchange.sendResponseHeaders(code, bytes.size.toLong())
            exchange.responseBody.write(bytes)
        }
    }

    /** Milliseconds until the token may ask again, or 0 when this request is within its rate. */
    private fun rateLimitWait(token: String): Long {
        val now = System.currentTimeMillis()
        val times = requestTimes.getOrPut(token) { mutableListOf() }
        synchronized(times) {
            times.removeAll { now - it >= rateWindowMs }
            if (times.size >= rateLimit) return rateWindowMs - (now - times.first())
            times.add(now)
        }
        return 0L
    }

    private fun route(request: JSONObject): Pair<Int, JSONObject> {
        val slug = request.getString("city")
        val city = cities[slug] ?: return 200 to JSONObject().put("error", "Город не обслуживается: $slug").put("tariffs", JSONArray())
        val lat = request.getDouble("lat")
        val lon = request.getDouble("lon")
        // Demand is highest near the centre and varies across the city.
        val surge = city.level * (1.0 + 0.6 * exp(-distanceKm(lat, lon, city.latitude, city.longitude) / 8.0) +
            0.15 * sin(lat * 400.0) * cos(lon * 400.0))
        val tripKm = if (request.has("dest_lat")) distanceKm(lat, lon, request.getDouble("dest_lat"), request.getDouble("dest_lon")) else 0.0
        val tariffs = JSONArray()
        val classes = request.getJSONArray("classes")
        for (i in 0 until classes.length()) {
            val base = baseFares[classes.getString(i)] ?: continue
            tariffs.put(JSONObject().put("class_", classes.getString(i)).put("coefficient_price", price(base * surge + perKm * tripKm)))
        }
        val trace = UUID.randomUUID().toString()
        traces.add(trace)
        return 200 to JSONObject().put("tariffs", tariffs).put("error", JSONObject.NULL)
            .put("widget_diagnostic", JSONObject().put("trace_id", trace))
    }

    /** Prices at the destination of the driver's current trip, valid for 30 s. */
    private fun preview(request: JSONObject): Pair<Int, JSONObject> {
        val minute = System.currentTimeMillis() / 60_000L
        val classes = request.getJSONArray("classes")
        val tariffs = JSONArray()
        for (i in 0 until classes.length()) {
            val base = baseFares[classes.getString(i)] ?: continue
            tariffs.put(JSONObject().put("class_", classes.getString(i)).put("coefficient_price", price(base * (1.1 + 0.2 * sin(minute.toDouble())))))
        }
        val state = if (tariffs.length() > 0) "active" else "idle"
        return 200 to JSONObject().put("state", state).put("ttl_seconds", 30).put("tariffs", tariffs)
    }

    private fun diagnostics(request: JSONObject): Pair<Int, JSONObject> =
        if (traces.remove(request.optString("trace_id"))) 202 to JSONObject().put("received", true)
        else 404 to JSONObject().put("error", "unknown trace_id")

    /** GET /files/NAME from filesDir; "Range: bytes=N-" gives 206 from byte N. */
    private fun serveFile(exchange: HttpExchange) {
        exchange.use {
            val file = File(filesDir, exchange.requestURI.path.removePrefix("/files/"))
            if (!file.isFile || file.parentFile.canonicalFile != filesDir.canonicalFile) {
                exchange.sendResponseHeaders(404, -1)
                return
            }
            val length = file.length()
            val from = Regex("bytes=(\\d+)-").find(exchange.requestHeaders.getFirst("Range").orEmpty())?.groupValues?.get(1)?.toLong()
            if (from != null && from >= length) {
                exchange.responseHeaders.add("Content-Range", "bytes */$length")
                exchange.sendResponseHeaders(416, -1)
                return
            }
            val start = from ?: 0L
            if (from != null) exchange.responseHeaders.add("Content-Range", "bytes $start-${length - 1}/$length")
            exchange.sendResponseHeaders(if (from != null) 206 else 200, length - start)
            FileInputStream(file).use { input ->
                input.skip(start)
                input.copyTo(exchange.responseBody)
            }
        }
    }

    private fun price(value: Double): String = String.format(java.util.Locale.ROOT, "%.1f", value)

    private fun distanceKm(aLat: Double, aLon: Double, bLat: Double, bLon: Double): Double {
        val dLat = Math.toRadians(bLat - aLat)
        val dLon = Math.toRadians(bLon - aLon)
        val h = sin(dLat / 2) * sin(dLat / 2) + cos(Math.toRadians(aLat)) * cos(Math.toRadians(bLat)) * sin(dLon / 2) * sin(dLon / 2)
        return 2 * 6371.0 * atan2(sqrt(h), sqrt(1 - h))
    }
}
