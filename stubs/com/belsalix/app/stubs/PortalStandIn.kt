// Stand-in for the portal server: a small HTTP server on this machine's loopback address that
// signs in one account, hands out session tokens that expire, and keeps the reports uploaded with
// a valid session. It speaks what PortalApiClient expects: POST /api/login and POST /api/reports.
package com.belsalix.app.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONObject
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.URI
import java.time.Duration
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap

/**
 * Portal stand-in for [email]/[password]; a session lasts [sessionTtl]. [reports] holds each
 * uploaded report's JSON by its id, also served back at the url the upload answers with.
 */
class PortalStandIn(
    private val email: String,
    private val password: String,
    private val sessionTtl: Duration,
    port: Int = 0
) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0)
    // Session token → the System.nanoTime() at which it expires.
    private val sessions = ConcurrentHashMap<String, Long>()
    val reports = ConcurrentHashMap<String, String>()
    val baseUrl: String = server.address.let { URI("http", null, it.address.hostAddress, it.port, null, null, null).toString() }

    init {
        server.createContext("/api/login", ::login)
        server.createContext("/api/reports", ::upload)
        server.createContext("/reports/") { exchange ->
            val json = reports[exchange.requestURI.path.substringAfterLast('/')]
            if (json != null) reply(exchange, 200, json) else fail(exchange, 404, "Informe no encontrado")
        }
        server.start()
    }

    private fun login(exchange: HttpExchange) {
        val body = readJson(exchange)?.let { JSONObject(it) } ?: return fail(exchange, 400, "Petición no válida")
        if (body.optString("email") != email || body.optString("password") != password) {
            return fail(exchange, 401, "Email o contraseña incorrectos")
        }
        val token = UUID.randomUUID().toString()
        sessions[token] = System.nanoTime() + sessionTtl.toNanos()
        reply(exchange, 200, JSONObject().put("token", token).toString())
    }

    private fun upload(exchange: HttpExchange) {
        val json = readJson(exchange)
        val token = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val expiresAt = token?.let { sessions[it] }
        if (expiresAt == null || System.nanoTime() - expiresAt >= 0) {
            token?.let { sessions.remove(it) }
            return fail(exchange, 401, "Sesión no válida o caducada")
        }
        if (json == null) return fail(exchange, 400, "El informe no es JSON válido")
        val id = JSONObject(json).optString("id").ifBlank { return fail(exchange, 400, "El informe no tiene id") }
        reports[id] = json
        reply(exchange, 201, JSONObject().put("url", "$baseUrl/reports/$id").toString())
    }

    // The body of a POST when it is a JSON object, as sent; null otherwise.
    private fun readJson(exchange: HttpExchange): String? =
        exchange.requestBody.bufferedReader().readText().takeIf { text ->
            exchange.requestMethod == "POST" && runCatching { JSONObject(text) }.isSuccess
        }

    private fun fail(exchange: HttpExchange, code: Int, message: String) =
        reply(exchange, code, JSONObject().put("error", message).toString())

    private fun reply(exchange: HttpExchange, code: Int, json: String) {
        val bytes = json.toByteArray(Charsets.UTF_8)
        exchange.responseHeaders.set("Content-Type", "application/json; charset=utf-8")
        exchange.sendResponseHeaders(code, bytes.size.toLong())
        exchange.responseBody.use { it.write(bytes) }
    }

    override fun close() = server.stop(0)
}
