/*
 * Stand-in for the feature-flag service's HTTP API, which can't be had here. It serves the four
 * POST routes of NumeratorRetrofitService from a JSON data file of flags in the FeatureFlag shape,
 * read again on each request. Arguments: port (8080), API key (local-api-key), data file
 * (stubs/flags.json).
 */
package stubs

import com.fasterxml.jackson.module.kotlin.jacksonObjectMapper
import com.fasterxml.jackson.module.kotlin.readValue
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

private val mapper = jacksonObjectMapper()

fun main(args: Array<String>) {
    val port = args.getOrElse(0) { "8080" }.toInt()
    val apiKey = args.getOrElse(1) { "local-api-key" }
    val dataFile = File(args.getOrElse(2) { "stubs/flags.json" })
    val server = HttpServer.create(InetSocketAddress("localhost", port), 0)
    server.createContext("/api/v1/sdk/feature-flag/") { exchange ->
        exchange.use { handle(it, apiKey, dataFile) }
    }
    server.start()
    println("Flag server stand-in on http://localhost:$port with key $apiKey and data $dataFile")
}

private fun handle(exchange: HttpExchange, apiKey: String, dataFile: File) {
    if (exchange.requestHeaders.getFirst("X-NUM-API-KEY") != apiKey) {
        return send(exchange, 401, error("Invalid API key", 401))
    }
    val flags: List<Map<String, Any?>> = mapper.readValue(dataFile)
    val body: Map<String, Any?> = exchange.requestBody.readBytes().let { if (it.isEmpty()) emptyMap() else mapper.readValue(it) }
    fun byKey(key: Any?) = flags.firstOrNull { it["key"] == key }
    when (exchange.requestURI.path.substringAfterLast('/')) {
        "listing" -> {
            val size = (body["size"] as Number).toInt()
            val page = (body["page"] as Number).toInt()
            send(exchange, 200, mapOf("count" to flags.size, "data" to flags.drop(page * size).take(size)))
        }
        "detail-by-key" -> {
            val key = exchange.requestURI.query?.split('&')?.firstOrNull { it.startsWith("key=") }?.substringAfter('=')
            byKey(key)?.let { send(exchange, 200, it) } ?: send(exchange, 404, error("Flag $key not found", 404))
        }
        "by-key" -> byKey(body["key"])?.let { send(exchange, 200, evaluate(it)) }
            ?: send(exchange, 404, error("Flag ${body["key"]} not found", 404))
        "polling" -> {
            val json = mapper.writeValueAsBytes(mapOf("flags" to flags.map(::evaluate)))
            val etag = "\"" + Integer.toHexString(json.contentHashCode()) + "\""
            exchange.responseHeaders.add("ETag", etag)
            if (exchange.requestHeaders.getFirst("If-None-Match") == etag) {
                exchange.sendResponseHeaders(304, -1)
            } else {
                sendJson(exchange, 200, json)
            }
        }
        else -> send(exchange, 404, error("No route ${exchange.requestURI.path}", 404))
    }
}

/** The flag's value: the default on variation when its status is ON, else the default off one. */
private fun evaluate(flag: Map<String, Any?>): Map<String, Any?> {
    val variation = flag[if (flag["status"] == "ON") "default_on_variation" else "default_off_variation"] as Map<*, *>
    return mapOf("key" to flag["key"], "value" to variation["value"], "value_type" to flag["value_type"])
}

private fun error(message: String, status: Int) = mapOf("message" to message, "http_status" to status)

private fun send(exchange: HttpExchange, status: Int, body: Any) = sendJson(exchange, status, mapper.writeValueAsBytes(body))

private fun sendJson(exchange: HttpExchange, status: Int, json: ByteArray) {
    exchange.responseHeaders.add("Content-Type", "application/json")
    exchange.sendResponseHeaders(status, json.size.toLong())
    exchange.responseBody.write(json)
}
