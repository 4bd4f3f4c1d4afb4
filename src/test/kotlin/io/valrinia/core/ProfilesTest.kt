/*
 * Checks ProfileService over FileProfileRepository in a temporary folder. Every change reaches
 * profiles.json, and a fresh service reads the same state back. A refused change leaves the file
 * byte for byte as it was, and validateState refuses each broken rule on its own.
 */
package io.valrinia.core

import io.valrinia.contracts.GameDirectoryMode
import io.valrinia.contracts.LocalState
import io.valrinia.contracts.Profile
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlin.test.Test
import kotlin.test.assertEquals
import kotlin.test.assertFailsWith
import org.junit.jupiter.api.io.TempDir

class ProfilesTest {
    @TempDir
    lateinit var folder: Path

    @Test
    fun `profiles are changed through the service and read back from profiles json`() {
        val service = ProfileService(FileProfileRepository(folder))
        // The name is trimmed, and create returns the state with the new profile selected.
        val first = service.create(" Supervivencia ", "1.20.4", "Musgo").selectedProfileId!!
        val second = service.create("Creativo", "1.19.4", "Cobre").selectedProfileId!!
        assertEquals(first, service.select(first).selectedProfileId)
        // version changes only minecraftVersion and keeps the other fields.
        assertEquals(
            Profile(first, "Supervivencia", "1.20.1", "Musgo"),
            service.version(first, "1.20.1").profiles.first { it.id == first },
        )
        service.gameDirectoryMode(second, GameDirectoryMode.ISOLATED)
        // The URL is trimmed and stored without the trailing slash.
        service.configure(" https://api.noki.example/ ")
        // The path is stored normalised, without juegos/..
        service.configureMinecraft(folder.resolve("juegos/../minecraft").toString())
        // first is the selected profile here; after it is removed, the expected state has second
        // selected.
        service.remove(first)

        assertEquals(
            LocalState(
                selectedProfileId = second,
                profiles = listOf(Profile(second, "Creativo", "1.19.4", "Cobre", gameDirectoryMode = GameDirectoryMode.ISOLATED)),
                apiBaseUrl = "https://api.noki.example",
                minecraftDirectory = folder.resolve("minecraft").toString(),
            ),
            ProfileService(FileProfileRepository(folder)).load(),
        )
    }

    @Test
    fun `a blank name is refused and profiles json is left as it was`() {
        val service = ProfileService(FileProfileRepository(folder))
        service.create("Supervivencia", "1.20.4", "Musgo")
        val saved = Files.readString(folder.resolve("profiles.json"))
        assertFailsWith<IllegalArgumentException> { service.create("   ", "1.20.4", "Musgo") }
        assertEquals(saved, Files.readString(folder.resolve("profiles.json")))
    }

    @Test
    fun `validateState refuses a state that breaks a rule`() {
        val profile = Profile(UUID.randomUUID().toString(), "Supervivencia", "1.20.4", "Musgo")
        // Plain http is accepted for localhost.
        val valid = LocalState(selectedProfileId = profile.id, profiles = listOf(profile), apiBaseUrl = "http://localhost:8080")
        validateState(valid)
        // Each copy breaks one rule: the schema version, the mascot, memory too low or too high,
        // selection of an unknown id, a duplicate profile, and plain http to a remote host.
        listOf(
            valid.copy(schemaVersion = 2),
            valid.copy(profiles = listOf(profile.copy(mascot = "Dragón"))),
            valid.copy(profiles = listOf(profile.copy(memoryMiB = 512))),
            valid.copy(profiles = listOf(profile.copy(memoryMiB = 65_536))),
            valid.copy(selectedProfileId = UUID.randomUUID().toString()),
            valid.copy(profiles = listOf(profile, profile)),
            valid.copy(apiBaseUrl = "http://api.noki.example"),
        ).forEach { assertFailsWith<IllegalArgumentException>(it.toString()) { validateState(it) } }
    }
}
