/*
 * Resolves where Minecraft files live. The shared root is a configured absolute path or the
 * operating system's default location. Isolated directories are per profile and sit under
 * nokiData/minecraft/instances/<id>/<version>. gameDirectory picks one of them from the profile's
 * GameDirectoryMode.
 */
@file:JvmName("MinecraftDirectoriesKt")

package io.valrinia.core

import io.valrinia.contracts.GameDirectoryMode
import io.valrinia.contracts.Profile
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID

class MinecraftDirectories(val root: Path, val nokiData: Path) {
    init {
        require(root.isAbsolute && nokiData.isAbsolute) { "Selecciona una ruta absoluta." }
    }
    val privateRoot: Path = nokiData.resolve("minecraft")

    fun isolatedDirectory(profile: Profile): Path {
        // This is parsed only to reject an id that is not a UUID, which makes it throw
        // IllegalArgumentException.
        UUID.fromString(profile.id)
        // The version must be 1 to 64 letters, digits, dots, underscores or hyphens, for example
        // 1.20.4.
        require(profile.minecraftVersion.matches(Regex("[A-Za-z0-9._-]{1,64}")))
        return gamePath(privateRoot, "instances/${profile.id}/${profile.minecraftVersion}")
    }

    fun gameDirectory(profile: Profile) = when (profile.gameDirectoryMode) {
        GameDirectoryMode.SHARED -> root
        GameDirectoryMode.ISOLATED -> isolatedDirectory(profile)
        // A profile whose isolated folder does not exist yet uses the shared root.
        GameDirectoryMode.DEFAULT -> isolatedDirectory(profile).takeIf(Files::exists) ?: root
    }

    companion object {
        fun resolve(
            nokiData: Path,
            configured: String? = null,
            os: String = System.getProperty("os.name"),
            home: Path = Path.of(System.getProperty("user.home")),
            environment: Map<String, String> = System.getenv(),
        ): MinecraftDirectories {
            val default = when {
                // A configured path takes priority over the operating system default and must be
                // absolute.
                configured != null -> absoluteMinecraftPath(configured)
                os.startsWith("Windows") -> {
                    val appData = environment["APPDATA"]?.takeIf(String::isNotBlank)
                        ?: error("No se encontró APPDATA. Selecciona la carpeta de Minecraft en Ajustes.")
                    absoluteMinecraftPath(appData).resolve(".minecraft")
                }
                os.startsWith("Mac") -> home.resolve("Library/Application Support/minecraft")
                os.startsWith("Linux") -> home.resolve(".minecraft")
                else -> error("Selecciona la carpeta de Minecraft en Ajustes para este sistema.")
            }
            // nokiData is made absolute before the constructor check, but the root is only
            // normalized. A relative home therefore makes construction fail.
            return MinecraftDirectories(default.normalize(), nokiData.toAbsolutePath().normalize())
        }
    }
}

fun absoluteMinecraftPath(value: String): Path {
    // A blank value is an error; callers pass null to get the default.
    require(value.isNotBlank()) { "Selecciona una ruta absoluta o deja el campo vacío para usar la predeterminada." }
    return Path.of(value).also { require(it.isAbsolute) { "Selecciona una ruta absoluta." } }.normalize()
}
