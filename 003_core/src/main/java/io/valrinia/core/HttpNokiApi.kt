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
     * Trailing slashes are trimmed so that paths starting with "/" join without a double slash.
     */
    private val base = validateApiUrl(baseUrl.trimEnd('/')).toString()
    private val client = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(5))
        .followRedirects(HttpClient.Redirect.NEVER)
        .build()

    /**
     * Sending a token makes the call a bodiless POST by default; pass post explicitly to override
     * that.
     */
    private fun request(path: String, token: String? = null, post: Boolean = token != null): String {
        val request = HttpRequest.newBuilder(URI("$base$path"))
            .timeout(Duration.ofSeconds(8))
            .header("Accept", "application/json")
        if (token != null) request.header("Authorization", "Bearer $token")
        if (post) request.POST(HttpRequest.BodyPublishers.noBody())
        val future = client.sendAsync(request.build()) { LimitedBodySubscriber() }
        // The 8-second wait covers the whole body, since the request timeout alone stops at the
        // headers.
        val response = try { future.get(8, TimeUnit.SECONDS) } catch (exception: Exception) {
            future.cancel(true)
            throw exception
        }
        // Only 200 counts as success; any other status throws IllegalStateException with the code.
        check(response.statusCode() == 200) { "API no disponible (HTTP ${response.statusCode()})." }
        return response.body().toString(Charsets.UTF_8)
    }

    override fun health(): Health = Protocol.json.decodeFromString(request("/health"))
    override fun catalog(): Catalog = Protocol.json.decodeFromString<Catalog>(request("/v1/catalog")).also {
        // Only schema version 1 is understood; any other version throws IllegalArgumentException.
        require(it.schemaVersion == 1)
    }
    override fun metrics(): Metrics = Protocol.json.decodeFromString(request("/v1/metrics"))
    override fun releases(platform: String, channel: String): ReleaseFeed {
        // Both values go into the path, so only these fixed names are accepted; anything else
        // throws before a request.
        require(platform in listOf("macos-arm64", "windows-x64", "linux-x64", "macos-x64"))
        require(channel in listOf("stable", "beta"))
        return Protocol.json.decodeFromString(request("/v1/releases/$channel/$platform"))
    }
    override fun launcherSession(token: String?): LauncherSession =
        Protocol.json.decodeFromString(request("/v1/launcher-session", token, post = true))
    override fun launcherHeartbeat(token: String): PresenceAccepted =
        Protocol.json.decodeFromString(request("/v1/launcher-presence", token))
    override fun heartbeat(token: String): PresenceAccepted =
        Protocol.json.decodeFromString(request("/v1/presence", token))
}
