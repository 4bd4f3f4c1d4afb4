/*
 * Defines one request to an endpoint, with an optional JSON body and bearer token.
 */
package io.valrinia.core

import kotlinx.serialization.json.JsonObject

internal interface AuthTransport {
    fun exchange(endpoint: AuthEndpoint, body: JsonObject?, bearer: String?): AuthReply
}
