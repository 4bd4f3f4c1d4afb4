/*
 * Describes the running machine by OS, architecture and OS version, and maps it to a runtime key,
 * native-library support and a minimum game version; current() builds it from JVM system
 * properties.
 */
package io.valrinia.core

internal data class GamePlatform(
    val os: String,
    val arch: String,
    val osVersion: String = System.getProperty("os.version"),
) {
    val runtimeKey: String
        get() = when (os) {
            "osx" -> if (arch == "aarch64") "mac-os-arm64" else "mac-os"
            "linux" -> "linux"
            "windows" -> if (arch == "aarch64") "windows-arm64" else "windows-x64"
            else -> error("Sistema no compatible.")
        }

    val legacyNativeCompatible: Boolean
        get() = arch != "aarch64"

    fun supports(id: String): Boolean {
        var value = id.split('.').map { it.toIntOrNull() ?: return false }
        if (value.size !in 2..3) return false
        val floor = if (arch == "aarch64") listOf(1, 19, 0) else listOf(1, 8, 9)
        value += List(3 - value.size) { 0 }
        // The first position that differs from the floor decides. On amd64, 1.8.8 meets floor
        // 1.8.9 at its third part and fails. On aarch64, 1.19 is padded to 1.19.0, equals the
        // floor and passes.
        return (value zip floor).firstOrNull { it.first != it.second }?.let { (version, minimum) ->
            version > minimum
        } ?: true
    }

    companion object {
        fun current() = GamePlatform(
            os = when {
                System.getProperty("os.name").startsWith("Mac") -> "osx"
                System.getProperty("os.name").startsWith("Windows") -> "windows"
                else -> "linux"
            },
            arch = if (System.getProperty("os.arch") in setOf("aarch64", "arm64")) "aarch64" else "amd64",
        )
    }
}
