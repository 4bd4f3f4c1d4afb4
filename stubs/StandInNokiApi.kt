// Stand-in for the Noki API server, which can't be had here: a small HTTP server on loopback that
// answers in the shapes of io.valrinia.contracts. The library reaches it only through the API URL
// setting (ProfileService.configure, then HttpNokiApi(apiBaseUrl)).
package io.valrinia.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import io.valrinia.contracts.Catalog
import io.valrinia.contracts.Health
import io.valrinia.contracts.LauncherSession
import io.valrinia.contracts.Metrics
import io.valrinia.contracts.PresenceAccepted
import io.valrinia.contracts.Protocol
import io.valrinia.contracts.Release
import io.valrinia.contracts.ReleaseFeed
import io.valrinia.contracts.SignedRelease
import java.net.InetAddress
import java.net.InetSocketAddress
import java.security.PrivateKey
import java.security.Signature
import java.util.Base64
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.serialization.encodeToString

/**
 * Serves every request through one handler on "/", which picks a reply by path and method, on a
 * free loopback port that url reads back. Tokens handed out by POST /v1/launcher-session are the
 * only bearers accepted at /v1/launcher-presence, while /v1/presence takes any non-blank bearer.
 * Accepted tokens go into sets, so /v1/metrics counts each distinct token once.
 */
class StandInNokiApi(
    private val catalog: Catalog,
    // Keyed by channel, then platform, as in the request path.
    private val releases: Map<Pair<String, String>, SignedRelease> = emptyMap(),
) : AutoCloseable {
    private val server = HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0)
    private val issued = ConcurrentHashMap.newKeySet<String>()
    private val launchers = ConcurrentHashMap.newKeySet<String>()
    private val players = ConcurrentHashMap.newKeySet<String>()

    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    private fun answer(exchange: HttpExchange) {
        val post = exchange.requestMethod == "POST"
        val bearer = exchange.requestHeaders.getFirst("Authorization")?.removePrefix("Bearer ")
        val path = exchange.requestURI.path
        val (status, body) = when {
            path == "/health" && !post -> 200 to Protocol.json.encodeToString(Health("ok"))
            path == "/v1/catalog" && !post -> 200 to Protocol.json.encodeToString(catalog)
            path == "/v1/metrics" && !post -> 200 to Protocol.json.encodeToString(Metrics(launchers.size, players.size))
            path.startsWith("/v1/releases/") && !post -> path.split('/').let { releases[it[3] to it.getOrNull(4)] }
                ?.let { 200 to Protocol.json.encodeToString(ReleaseFeed(it)) } ?: (404 to "{}")
            path == "/v1/launcher-session" && post ->
                200 to Protocol.json.encodeToString(LauncherSession(UUID.randomUUID().toString().also(issued::add)))
            path == "/v1/launcher-presence" && post && bearer in issued -> accepted(launchers, bearer!!)
            path == "/v1/presence" && post && !bearer.isNullOrBlank() -> accepted(players, bearer)
            path in setOf("/v1/launcher-presence", "/v1/presence") -> 401 to "{}"
            else -> 404 to "{}"
        }
        val bytes = body.toByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun accepted(present: MutableSet<String>, token: String): Pair<Int, String> {
        present.add(token)
        return 200 to Protocol.json.encodeToString(PresenceAccepted(true))
    }

    override fun close() = server.stop(0)

    companion object {
        /** Signs a release as the publisher does: Ed25519 over the UTF-8 JSON that the payload carries. */
        fun sign(release: Release, keyId: String, key: PrivateKey): SignedRelease {
            val payload = Protocol.json.encodeToString(release).toByteArray(Charsets.UTF_8)
            val signature = Signature.getInstance("Ed25519").apply { initSign(key); update(payload) }.sign()
            return SignedRelease(keyId, Base64.getEncoder().encodeToString(payload), Base64.getEncoder().encodeToString(signature))
        }
    }
}
