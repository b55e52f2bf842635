package de.braretix.chat

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.UUID
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.CopyOnWriteArraySet

/** The hosts at their edge: drive, permission server items and ejabberd's HTTP API, recording each call. */
object FakeHosts {
    data class Call(val method: String, val path: String, val body: String)

    val calls = CopyOnWriteArrayList<Call>()
    val connectedUsers = CopyOnWriteArraySet<String>()
    private val server = HttpServer.create(InetSocketAddress("localhost", 0), 0).apply {
        createContext("/") { exchange -> exchange.use { answer(it) } }
        start()
    }
    val port get() = server.address.port
    val url get() = "http://localhost:$port"

    fun calls(pathPart: String) = calls.filter { pathPart in it.path }

    private fun answer(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().toString(Charsets.ISO_8859_1)
        val path = exchange.requestURI.toString()
        calls += Call(exchange.requestMethod, path, body)
        val (type, answer) = when {
            path == "/api/connected_users" -> "application/json" to connectedUsers.joinToString(",", "[", "]") { "\"$it/phone\"" }
            path.startsWith("/api/") -> "application/json" to "0"
            path.endsWith("/files") -> "application/json" to Regex("filename\\*?=\"?(?:UTF-8'')?([^\"\r]*)\"?\r\nContent-Type: (.*?)\r\n").find(body)!!
                .destructured.let { (name, contentType) ->
                    """{"id":"${UUID.randomUUID()}","contentType":"$contentType","name":"$name","size":${body.length}}"""
                }
            path.endsWith("/video-link") -> "application/json" to """{"url":"$url/drive/public/link"}"""
            exchange.requestMethod == "GET" -> "application/octet-stream" to "content of $path"
            else -> null to ""
        }
        type?.let { exchange.responseHeaders.add("Content-Type", it) }
        val bytes = answer.toByteArray()
        exchange.sendResponseHeaders(if (type == null) 204 else 200, if (type == null) -1 else bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }
}
