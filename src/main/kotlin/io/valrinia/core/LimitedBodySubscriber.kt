/*
 * Collects a response body in memory, requesting the next batch only after the current one is
 * stored. If the total would pass 1 MiB, it cancels the subscription and fails the body future,
 * which the transport reports as a network failure.
 */
package io.valrinia.core

import java.io.ByteArrayOutputStream
import java.net.http.HttpResponse
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.CompletionStage
import java.util.concurrent.Flow

/** Bounds API memory use even when the peer does not send Content-Length. */
class LimitedBodySubscriber : HttpResponse.BodySubscriber<ByteArray> {
    private val result = CompletableFuture<ByteArray>()
    private val bytes = ByteArrayOutputStream()
    private lateinit var subscription: Flow.Subscription
    override fun getBody(): CompletionStage<ByteArray> = result
    override fun onSubscribe(value: Flow.Subscription) {
        subscription = value
        value.request(1)
    }
    override fun onNext(buffers: MutableList<ByteBuffer>) {
        buffers.forEach { buffer ->
            // Responses are capped at 1 MiB.
            if (bytes.size().toLong() + buffer.remaining() > 1_048_576L) {
                subscription.cancel()
                result.completeExceptionally(IllegalStateException("Respuesta demasiado grande."))
                // Leaves onNext without requesting more data.
                return
            }
            val value = ByteArray(buffer.remaining())
            buffer.get(value); bytes.write(value)
        }
        subscription.request(1)
    }
    override fun onError(error: Throwable) {
        result.completeExceptionally(error)
    }
    override fun onComplete() {
        result.complete(bytes.toByteArray())
    }
}
