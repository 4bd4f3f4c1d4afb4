package io.valrinia.core

import io.valrinia.contracts.LocalState
import io.valrinia.contracts.Profile

import java.util.UUID

/**
 * Profiles are rejected unless their mascot is one of these exact names, so renaming or removing
 * an entry invalidates stored profiles that use it.
 */
val mascots = listOf("Piedra", "Musgo", "Cristal", "Cobre", "Madera", "Pizarra")

/**
 * Throws on the first violation; the state is only checked, never modified.
 */
fun validateState(state: LocalState) {
    if (state.schemaVersion != 1) throw IllegalArgumentException("Formato de perfiles no compatible. Actualiza Noki; tus datos no se han modificado.")
    require(state.profiles.size <= 100)
    require(state.profiles.map { it.id }.distinct().size == state.profiles.size)
    for (profile in state.profiles) {
        // Throws when an id is not UUID text, failing the whole state.
        UUID.fromString(profile.id)
        require(profile.name.isNotBlank() && profile.name.length <= 48)
        require(Regex("[A-Za-z0-9._-]{1,64}").matches(profile.minecraftVersion))
        require(profile.mascot in mascots)
        require(profile.memoryMiB in 1024..32768)
    }
    // A null selection is allowed, but a non-null id must match one of the stored profiles.
    require(state.selectedProfileId == null || state.profiles.any { it.id == state.selectedProfileId })
    if (state.apiBaseUrl.isNotBlank()) validateApiUrl(state.apiBaseUrl)
}
