/*
 * Every change here is a read-modify-write cycle. The method loads the current LocalState from the
 * repository, builds a changed copy, saves it through also and returns that saved state. Nothing
 * is cached between calls.
 */
package io.valrinia.core

import io.valrinia.contracts.GameDirectoryMode
import io.valrinia.contracts.LocalState
import io.valrinia.contracts.Profile
import java.util.UUID

class ProfileService(private val repository: ProfileRepository) {
    fun load(): LocalState = repository.load()
    fun create(name: String, version: String, mascot: String): LocalState {
        val current = load()
        val profile = Profile(UUID.randomUUID().toString(), name.trim(), version.trim(), mascot)
        // The new profile is appended to the list and becomes the selected one.
        return current.copy(selectedProfileId = profile.id, profiles = current.profiles + profile).also(repository::save)
    }
    fun select(id: String): LocalState = load().copy(selectedProfileId = id).also(repository::save)
    fun remove(id: String): LocalState {
        val current = load()
        val profiles = current.profiles.filterNot { it.id == id }
        // If the removed profile was selected, the selection falls back to the first remaining
        // profile, or to null when none remain. An unknown id leaves the list unchanged.
        return current.copy(selectedProfileId = current.selectedProfileId.takeIf { it != id } ?: profiles.firstOrNull()?.id, profiles = profiles).also(repository::save)
    }
    fun version(id: String, version: String): LocalState {
        val current = load()
        require(current.profiles.any { it.id == id })
        return current.copy(profiles = current.profiles.map { if (it.id == id) it.copy(minecraftVersion = version) else it }).also(repository::save)
    }
    fun configure(url: String): LocalState = load().copy(apiBaseUrl = url.trim().trimEnd('/')).also(repository::save)
    /**
     * A blank directory clears the setting to null. Any other value is passed through
     * absoluteMinecraftPath and stored as a string.
     */
    fun configureMinecraft(directory: String): LocalState =
        load().copy(minecraftDirectory = directory.takeIf { it.isNotBlank() }?.let(::absoluteMinecraftPath)?.toString()).also(repository::save)

    fun gameDirectoryMode(id: String, mode: GameDirectoryMode): LocalState {
        val current = load()
        require(current.profiles.any { it.id == id })
        return current.copy(profiles = current.profiles.map { if (it.id == id) it.copy(gameDirectoryMode = mode) else it }).also(repository::save)
    }
}
