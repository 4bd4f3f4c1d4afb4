/*
 * Streams a URL's body, capped at a byte maximum, to a consumer.
 */
package io.valrinia.core

import java.io.InputStream

interface GameTransport {
    fun read(url: String, maximum: Long, checkpoint: () -> Unit, consume: (InputStream) -> Unit)
}
