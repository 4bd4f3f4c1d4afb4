package io.valrinia.core

import java.net.URI

/**
 * Hosts are compared exactly; "[::1]" carries brackets because URI.getHost returns IPv6 literals
 * that way.
 */
private val loopbackHosts = setOf("localhost", "127.0.0.1", "[::1]")

/**
 * Plain http is accepted only for a loopback host, so a server on this machine can be set while
 * any remote API is reached over https.
 */
fun validateApiUrl(value: String): URI {
    val uri = runCatching { URI(value) }.getOrNull()
    require(
        uri != null && uri.isAbsolute && !uri.host.isNullOrBlank() &&
            (uri.scheme == "https" || uri.scheme == "http" && uri.host in loopbackHosts) &&
            uri.userInfo == null && uri.query == null && uri.fragment == null
    ) { "Dirección de la API no válida. Usa https, o http solo en este equipo." }
    return uri
}
