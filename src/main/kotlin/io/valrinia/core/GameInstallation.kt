/*
 * Starts the game as a child process using the command built from a session, runs it in the given
 * directory and discards its output and error streams.
 */
package io.valrinia.core

import java.nio.file.Path

class GameInstallation internal constructor(
    val java: Path,
    val directory: Path,
    private val version: String? = null,
    private val command: (MinecraftSession) -> List<String>,
) {
    /**
     * Server arguments are added only when a server is given, and in that case version must be
     * non-null or requireNotNull throws.
     */
    internal fun launchArguments(session: MinecraftSession, server: ServerTarget? = null): List<String> =
        command(session) + server?.let { serverLaunchArguments(requireNotNull(version), it) }.orEmpty()

    fun launch(session: MinecraftSession, server: ServerTarget? = null): Process = ProcessBuilder(launchArguments(session, server))
        .directory(directory.toFile())
        .redirectOutput(ProcessBuilder.Redirect.DISCARD)
        .redirectError(ProcessBuilder.Redirect.DISCARD)
        .start()

    /**
     * The string form shows none of the fields.
     */
    override fun toString(): String = "GameInstallation([redacted])"
}
