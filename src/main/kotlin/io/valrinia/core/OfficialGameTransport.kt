/*
 * Fetches a game download over HTTP into memory and hands the bytes to a consumer as a stream, but
 * only once the reply is 200. The checkpoint runs before the request, while the body is read, and
 * after the consumer finishes.
 */
package io.valrinia.core

import java.io.ByteArrayInputStream
import java.io.InputStream
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.time.Duration

class OfficialGameTransport : GameTransport {
  /**
   * Redirects are never followed, so any 3xx reply fails the 200 check below.
   */
  private val http =
      HttpClient.newBuilder()
          .connectTimeout(Duration.ofSeconds(15))
          .followRedirects(HttpClient.Redirect.NEVER)
          .build()

  override fun read(
      url: String,
      maximum: Long,
      checkpoint: () -> Unit,
      consume: (InputStream) -> Unit,
  ) {
    checkpoint()
    val request =
        HttpRequest.newBuilder(officialGameUri(url))
            .timeout(Duration.ofMinutes(3))
            .header("User-Agent", "NokiClient")
            .build()
    // The subscriber caps the body at `maximum` bytes and runs the checkpoint while reading.
    val response: HttpResponse<ByteArray> =
        http.send(request) { LimitedGameSubscriber(maximum, checkpoint) }
    check(response.statusCode() == 200) {
      "No se pudo descargar Minecraft (${response.statusCode()})."
    }
    ByteArrayInputStream(response.body()).use { consume(it) }
    // This final checkpoint runs only if consume returned without throwing.
    checkpoint()
  }
}
