/*
 * Calls the Noki HTTP API, with every public method going through request. request sends a GET or
 * a body-less POST, waits at most 8 seconds for the body read by LimitedBodySubscriber and
 * requires HTTP 200. The UTF-8 body is then decoded with Protocol.json into the matching contract
 * type. Catalogs must also have schema version 1 and valid featured entries.
 */
package io.valrinia.core

import io.valrinia.contracts.Catalog
import io.valrinia.contracts.Health
import io.valrinia.contracts.LauncherSession
import io.valrinia.contracts.Metrics
import io.valrinia.contracts.PresenceAccepted
import io.valrinia.contracts.Protocol
import io.valrinia.contracts.ReleaseFeed
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.time.Duration
import java.util.concurrent.TimeUnit
import kotlinx.serialization.decodeFromString

/** Client for the Noki API at a validated base URL. */
class HttpNokiApi(baseUrl: String) : NokiApi {
    /**
     * Trailing slashes are trimmed before validation because every request path starts with /.
     */
    private val base = validateApiUrl(baseUrl.trimEnd('/')).toString()
    /**
     * Redirects are not followed, so a 3xx response fails the status check in request.
     */
    private val client = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(5))
        .followRedirects(HttpClient.Redirect.NEVER)
        .build()

    // Authenticated requests are sent as POST unless told otherwise.
    private fun request(path: String, token: String? = null, post: Boolean = token != null): String {
        val request = HttpRequest.newBuilder(URI("$base$path"))
            .timeout(Duration.ofSeconds(8))
            .header("Accept", "application/json")
            .apply { token?.let { header("Authorization", "Bearer $it") } }
            .apply { if (post) POST(HttpRequest.BodyPublishers.noBody()) }
            .build()
        val pending = client.sendAsync(request) { LimitedBodySubscriber() }
        // The 8-second wait covers the whole exchange, including the body. On a timeout or any
        // other failure the request is cancelled before the exception is rethrown.
        val response = try { pending.get(8, TimeUnit.SECONDS) } catch (cause: Exception) {
            pending.cancel(true); throw cause
        }
        // Any status other than 200 throws IllegalStateException with the code in the message.
        check(response.statusCode() == 200) { "API no disponible (HTTP ${response.statusCode()})." }
        return String(response.body(), Charsets.UTF_8)
    }
    override fun health() = Protocol.json.decodeFromString<Health>(request("/health"))
    override fun catalog() = Protocol.json.decodeFromString<Catalog>(request("/v1/catalog"))
        .also { require(it.schemaVersion == 1); validateFeatured(it.featured) }
    override fun metrics() = Protocol.json.decodeFromString<Metrics>(request("/v1/metrics"))
    override fun releases(platform: String, channel: String): ReleaseFeed {
        // Only these fixed names can reach the URL path segments.
        require(platform in listOf("macos-arm64", "windows-x64", "linux-x64", "macos-x64"))
        require(channel in listOf("stable", "beta"))
        return Protocol.json.decodeFromString<ReleaseFeed>(request("/v1/releases/$channel/$platform"))
    }
    /**
     * This is always a POST, even when token is null and no Authorization header is sent.
     */
    override fun launcherSession(token: String?) = Protocol.json.decodeFromString<LauncherSession>(
        request("/v1/launcher-session", token, post = true),
    )
    /**
     * Because a token is given, the default turns both presence calls into POST requests.
     */
    override fun launcherHeartbeat(token: String) = Protocol.json.decodeFromString<PresenceAccepted>(
        request("/v1/launcher-presence", token),
    )
    override fun heartbeat(token: String) = Protocol.json.decodeFromString<PresenceAccepted>(request("/v1/presence", token))
}
