/*
 * Sends each endpoint request with the JDK HTTP client, reads the body through
 * LimitedBodySubscriber and wraps the status and UTF-8 text in an AuthReply. Any failure while
 * waiting, including a timeout or an oversized body, becomes a network LoginFailure.
 */
package io.valrinia.core

import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.time.Duration
import java.util.concurrent.TimeUnit

import kotlinx.serialization.json.JsonObject

internal class HttpAuthTransport : AuthTransport {
    private val http = HttpClient.newBuilder()
        .connectTimeout(Duration.ofSeconds(10))
        .followRedirects(HttpClient.Redirect.NEVER)
        .build()

    override fun exchange(endpoint: AuthEndpoint, body: JsonObject?, bearer: String?): AuthReply {
        val request = HttpRequest.newBuilder(URI(endpoint.url))
            .timeout(Duration.ofSeconds(20))
            .header("Accept", "application/json")
            .header("User-Agent", "NokiClient/0.2.0")
        // Without a body the builder keeps its default GET method.
        if (body != null) {
            request.header("Content-Type", "application/json")
                .POST(HttpRequest.BodyPublishers.ofString(body.toString()))
        }
        if (bearer != null) request.header("Authorization", "Bearer $bearer")
        val future = http.sendAsync(request.build()) { LimitedBodySubscriber() }
        return try {
            val response = future.get(20, TimeUnit.SECONDS)
            AuthReply(response.statusCode(), response.body().toString(Charsets.UTF_8))
        } catch (exception: Exception) {
            // Stops a request that is still running after the 20-second wait.
            future.cancel(true)
            throw LoginFailure(LoginProblem.NETWORK)
        }
    }

}
