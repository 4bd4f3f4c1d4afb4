/*
 * Checks a loaded LocalState rule by rule and throws on the first violation. It never modifies the
 * state, and mascots holds the only accepted mascot names.
 */
package io.valrinia.core

import io.valrinia.contracts.LocalState
import io.valrinia.contracts.Profile
import java.util.UUID

val mascots = listOf("Piedra", "Musgo", "Cristal", "Cobre", "Madera", "Pizarra")

fun validateState(state: LocalState) {
    require(state.schemaVersion == 1) { "Formato de perfiles no compatible. Actualiza Noki; tus datos no se han modificado." }
    require(state.profiles.size <= 100)
    require(state.profiles.map(Profile::id).distinct().size == state.profiles.size)
    // Each id must parse as a UUID, because UUID.fromString throws otherwise. Names run from 1 to
    // 48 characters and memory from 1024 to 32768 MiB.
    state.profiles.forEach { profile ->
        UUID.fromString(profile.id)
        require(profile.name.isNotBlank() && profile.name.length <= 48) { "El nombre del perfil debe tener entre 1 y 48 caracteres." }
        require(Regex("[A-Za-z0-9._-]{1,64}").matches(profile.minecraftVersion))
        require(profile.mascot in mascots)
        require(profile.memoryMiB in 1024..32768)
    }
    // A selected id must name an existing profile. A blank API URL skips URL validation.
    state.selectedProfileId?.let { require(state.profiles.any { profile -> profile.id == it }) }
    if (state.apiBaseUrl.isNotBlank()) validateApiUrl(state.apiBaseUrl)
    state.minecraftDirectory?.let { absoluteMinecraftPath(it) }
}
