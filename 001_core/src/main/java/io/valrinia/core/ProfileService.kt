package io.valrinia.core

import io.valrinia.contracts.LocalState
import io.valrinia.contracts.Profile
import java.util.UUID

class ProfileService(private val repository: ProfileRepository) {
  fun load(): LocalState = repository.load()

  fun create(name: String, version: String, mascot: String): LocalState {
    val current = load()
    // The name and version are trimmed; the mascot is stored as given. The new profile becomes the
    // selected one.
    val profile = Profile(UUID.randomUUID().toString(), name.trim(), version.trim(), mascot)
    return current
        .copy(selectedProfileId = profile.id, profiles = current.profiles + profile)
        .also { repository.save(it) }
  }

  /**
   * The id is not checked against the existing profiles.
   */
  fun select(id: String): LocalState =
      load().copy(selectedProfileId = id).also { repository.save(it) }

  fun remove(id: String): LocalState {
    val current = load()
    val profiles = current.profiles.filterNot { it.id == id }
    // Removing the selected profile moves the selection to the first remaining one.
    return current
        .copy(selectedProfileId = current.selectedProfileId.takeUnless { it == id } ?: profiles.firstOrNull()?.id, profiles = profiles)
        .also { repository.save(it) }
  }

  fun version(id: String, version: String): LocalState {
    val current = load()
    // Fails on an unknown id rather than saving the state unchanged.
    require(current.profiles.any { it.id == id })
    val profiles = current.profiles.map { if (it.id == id) it.copy(version = version) else it }
    return current.copy(profiles = profiles).also { repository.save(it) }
  }

  fun configure(url: String): LocalState =
      load().copy(url = url.trim().trimEnd('/')).also { repository.save(it) }
}
