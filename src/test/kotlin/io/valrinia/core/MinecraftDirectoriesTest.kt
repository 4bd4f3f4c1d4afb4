/*
 * Checks where MinecraftDirectories puts the Minecraft folder, given the OS name, home and
 * environment or a configured path, and which game folder each profile mode gets. os, home and
 * environment are passed in, so the results don't depend on the machine running the test.
 */
package io.valrinia.core

import io.valrinia.contracts.GameDirectoryMode
import io.valrinia.contracts.Profile
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.io.TempDir

class MinecraftDirectoriesTest {
    @TempDir
    lateinit var folder: Path

    private val home = Path.of("/home/alex")
    private val data = Path.of("/datos/noki")

    @Test
    fun `the Minecraft folder follows the system unless one is configured`() {
        assertEquals(home.resolve(".minecraft"), MinecraftDirectories.resolve(data, os = "Linux", home = home).root)
        assertEquals(
            home.resolve("Library/Application Support/minecraft"),
            MinecraftDirectories.resolve(data, os = "Mac OS X", home = home).root,
        )
        assertEquals(
            Path.of("/appdata/.minecraft"),
            MinecraftDirectories.resolve(data, os = "Windows 11", environment = mapOf("APPDATA" to "/appdata")).root,
        )
        // On Windows the folder needs APPDATA; without it, resolve throws IllegalStateException.
        assertFailsWith<IllegalStateException> { MinecraftDirectories.resolve(data, os = "Windows 11", environment = emptyMap()) }
        // A configured path is normalised, and a relative one is refused.
        assertEquals(Path.of("/juegos/mc"), MinecraftDirectories.resolve(data, "/juegos/./mc", os = "Linux").root)
        assertFailsWith<IllegalArgumentException> { MinecraftDirectories.resolve(data, "juegos/mc") }
    }

    @Test
    fun `the game folder follows the profile's mode`() {
        val directories = MinecraftDirectories.resolve(folder.resolve("noki"), folder.resolve("minecraft").toString())
        val profile = Profile(UUID.randomUUID().toString(), "Supervivencia", "1.20.4", "Musgo")
        // An isolated game folder is privateRoot/instances/<profile id>/<version>.
        val isolated = directories.privateRoot.resolve("instances/${profile.id}/1.20.4")
        assertEquals(directories.root, directories.gameDirectory(profile.copy(gameDirectoryMode = GameDirectoryMode.SHARED)))
        assertEquals(isolated, directories.gameDirectory(profile.copy(gameDirectoryMode = GameDirectoryMode.ISOLATED)))
        // DEFAULT gives the shared root until the isolated folder exists, then the isolated one.
        assertEquals(directories.root, directories.gameDirectory(profile))
        Files.createDirectories(isolated)
        assertEquals(isolated, directories.gameDirectory(profile))
    }
}
