/*
 * Proxies HTTP requests through a WebClient and streams the reply to a servlet response, and also
 * offers a redirect helper. getHeaders picks the listed headers from the incoming request,
 * addHeaders puts them on the outgoing request, and exchangeToResponse copies status, headers and
 * body back to the servlet response.
 */
package de.braretix.chat.util

import jakarta.servlet.http.HttpServletResponse
import jakarta.servlet.http.HttpServletRequest
import java.net.URI
import org.springframework.core.io.Resource
import org.springframework.core.io.buffer.DataBuffer
import org.springframework.core.io.buffer.DataBufferUtils
import org.springframework.http.HttpHeaders
import org.springframework.http.HttpStatus
import org.springframework.http.ResponseEntity
import org.springframework.web.reactive.function.client.WebClient
import reactor.core.publisher.Flux

private val FORWARDED_REQUEST_HEADERS = listOf("just-token", HttpHeaders.RANGE, HttpHeaders.ACCEPT)

private val HOP_BY_HOP_RESPONSE_HEADERS = setOf("transfer-encoding", "connection", "keep-alive")

/**
 * temporary chooses 302 Found; otherwise the status is 301 Moved Permanently. URI.create throws on
 * a malformed URL.
 */
fun redirectTo(url: String, temporary: Boolean): ResponseEntity<Resource> =
    ResponseEntity
        .status(if (temporary) HttpStatus.FOUND else HttpStatus.MOVED_PERMANENTLY)
        .location(URI.create(url))
        .build()

fun getHeaders(request: HttpServletRequest): HttpHeaders =
    HttpHeaders().apply {
        // Copies only the headers present on the request, keeping every value of a repeated
        // header.
        FORWARDED_REQUEST_HEADERS.forEach { name ->
            request.getHeaders(name).toList().takeIf { it.isNotEmpty() }?.let { put(name, it) }
        }
    }

fun WebClient.RequestHeadersSpec<*>.addHeaders(httpHeaders: HttpHeaders): WebClient.RequestHeadersSpec<*> =
    headers { it.addAll(httpHeaders) }

fun WebClient.RequestHeadersSpec<*>.exchangeToResponse(response: HttpServletResponse): Flux<DataBuffer> =
    exchangeToFlux { clientResponse ->
        response.status = clientResponse.statusCode().value()
        // Drops hop-by-hop headers, compared in lower case, because they describe the upstream
        // connection rather than the content.
        clientResponse.headers().asHttpHeaders()
            .filterKeys { it.lowercase() !in HOP_BY_HOP_RESPONSE_HEADERS }
            .forEach { (name, values) -> values.forEach { response.addHeader(name, it) } }
        // Releases each buffer after it is written so its memory is returned.
        DataBufferUtils
            .write(clientResponse.bodyToFlux(DataBuffer::class.java), response.outputStream)
            .doOnNext { DataBufferUtils.release(it) }
    }
