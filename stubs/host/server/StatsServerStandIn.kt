/*
 * Stand-in for the config server (https://traffic.stats.example/config) and the stats server
 * (https://stats.example/stats), which can't be reached from here. It listens on this machine;
 * the system property pelririx.stats.server points the SDK at `address`. The config answer gives
 * a device without a cgid a new one, ret 0 and the config params; the stats answer un-gzips and
 * parses the body and answers ret 0 with the number of events it accepted. A malformed body gets
 * ret 1. Everything it received is kept in `received`.
 */
package server

import com.sun.net.httpserver.Headers
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.zip.GZIPInputStream

class StatsServerStandIn : AutoCloseable {
    class Received(val path: String, val headers: Headers, val body: JSONObject?)

    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    val received = CopyOnWriteArrayList<Received>()
    val address: String get() = "http://${server.address.hostString}:${server.address.port}"

    /** Config params sent to every device beside its cgid. */
    var logBatch = 50
    var pollIntervalHours = 8

    init {
        server.createContext("/config") { answer(it, ::config) }
        server.createContext("/stats") { answer(it, ::stats) }
        server.start()
    }

    private fun answer(exchange: HttpExchange, handle: (JSONObject) -> JSONObject) {
        val raw = exchange.requestBody.readBytes()
        val body = runCatching {
            val text = if (exchange.requestHeaders.getFirst("Content-Encoding") == "gzip") {
                GZIPInputStream(raw.inputStream()).readBytes()
            } else {
                raw
            }
            JSONObject(text.toString(Charsets.UTF_8))
        }.getOrNull()
        received.add(Received(exchange.requestURI.path, exchange.requestHeaders, body))
        val reply = body?.let { runCatching { handle(it) }.getOrNull() } ?: JSONObject().put("ret", 1)
        val bytes = reply.toString().toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    private fun config(request: JSONObject): JSONObject {
        require(request.getString("app-id").isNotBlank())
        val cgid = request.optString("cgid").ifBlank { "cg-" + UUID.randomUUID() }
        val params = JSONObject().put("cgid", cgid).put("log_batch", logBatch).put("billig_poll_interval", pollIntervalHours)
        return JSONObject().put("command", JSONObject().put("config", JSONObject().put("ret", 0).put("config-params", params)))
    }

    private fun stats(request: JSONObject): JSONObject {
        val events = request.getJSONObject("stats").getJSONArray("events")
        for (i in 0 until events.length()) require(events.getJSONObject(i).getString("id").isNotBlank())
        return JSONObject().put("ret", 0).put("accepted", events.length())
    }

    override fun close() = server.stop(0)
}
