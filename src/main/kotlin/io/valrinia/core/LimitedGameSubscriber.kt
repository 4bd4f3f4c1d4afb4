/*
 * Collects an HTTP response body in memory one batch at a time and calls the checkpoint before
 * each batch. If the checkpoint throws or the running total would pass the maximum, it cancels the
 * stream and fails the body future.
 */
package io.valrinia.core

import java.io.ByteArrayOutputStream
import java.net.http.HttpResponse
import java.nio.ByteBuffer
import java.util.concurrent.CompletableFuture
import java.util.concurrent.Flow

internal class LimitedGameSubscriber(
    private val maximum: Long,
    private val checkpoint: () -> Unit,
) : HttpResponse.BodySubscriber<ByteArray> {
    private val future = CompletableFuture<ByteArray>()
    private val bytes = ByteArrayOutputStream()
    private var subscription: Flow.Subscription? = null

    override fun getBody(): CompletableFuture<ByteArray> = future

    override fun onSubscribe(s: Flow.Subscription) {
        subscription = s
        s.request(1)
    }

    override fun onNext(items: List<ByteBuffer>) {
        try {
            checkpoint()
            items.forEach { buffer ->
                require(bytes.size().toLong() + buffer.remaining() <= maximum) { "Descarga Minecraft demasiado grande." }
                ByteArray(buffer.remaining()).also(buffer::get).let(bytes::write)
            }
            subscription?.request(1)
        } catch (error: Exception) {
            subscription?.cancel()
            future.completeExceptionally(error)
        }
    }

    override fun onError(e: Throwable) {
        future.completeExceptionally(e)
    }

    override fun onComplete() {
        future.complete(bytes.toByteArray())
    }
}
