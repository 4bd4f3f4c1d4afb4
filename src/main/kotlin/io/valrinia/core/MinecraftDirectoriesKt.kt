@file:JvmName("MinecraftDirectoriesKt")

package io.valrinia.core

import java.nio.file.Path

fun absoluteMinecraftPath(value: String): Path {
    require(value.isNotBlank()) { "Selecciona una ruta absoluta o deja el campo vacío para usar la predeterminada." }
    // A relative value such as "games/mc" is rejected instead of being resolved against the
    // working directory.
    return Path.of(value).also { require(it.isAbsolute) { "Selecciona una ruta absoluta." } }.normalize()
}
