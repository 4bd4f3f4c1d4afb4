/*
 * Parses a server address into a lowercase host and port. The private constructor makes parse the
 * only way to build an instance.
 */
package io.valrinia.core

class ServerTarget private constructor(val host: String, val port: Int) {
    /**
     * The default port is omitted, so "mc.host.net:25565" prints as "mc.host.net".
     */
    val address: String get() = if (port == 25565) host else "$host:$port"
    companion object {
        fun parse(value: String): ServerTarget {
            require(value.length in 3..260 && value == value.trim()) { "Dirección de servidor no válida." }
            val parts = value.split(':')
            require(parts.size in 1..2)
            val host = parts[0].lowercase()
            // The host needs at least two labels and at least one letter, so a bare IPv4 address
            // is rejected.
            require(host.length <= 253 && host.split('.').size >= 2 && host.split('.').all {
                it.length in 1..63 && Regex("[a-z0-9](?:[a-z0-9-]*[a-z0-9])?").matches(it)
            } && host.any(Char::isLetter) && !host.endsWith(".local") && !host.endsWith(".localhost"))
            // A non-numeric port fails through error rather than require.
            val port = if (parts.size == 2) parts[1].toIntOrNull() ?: error("Puerto no válido.") else 25565
            require(port in 1..65535)
            return ServerTarget(host, port)
        }
    }
}
