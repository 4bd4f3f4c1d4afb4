package io.valrinia.core

import java.nio.file.Path

class GameInstallation internal constructor(
    val java: Path,
    val directory: Path,
    private val command: (MinecraftSession) -> List<String>,
) {
    internal fun launchArguments(session: MinecraftSession): List<String> = command(session)

    /**
     * Child output and error are discarded, so the process can never block on a full pipe; the
     * working directory is the installation directory.
     */
    fun launch(session: MinecraftSession): Process =
        ProcessBuilder(launchArguments(session))
            .directory(directory.toFile())
            .redirectOutput(ProcessBuilder.Redirect.DISCARD)
            .redirectError(ProcessBuilder.Redirect.DISCARD)
            .start()

    /**
     * Paths and the command are kept out of the string form, so logging an installation reveals no
     * location.
     */
    override fun toString(): String =
        "GameInstallation([redacted])"
}
