/*
 * Stores a LocalState as JSON in profiles.json and runs validateState after each load and before
 * each save. Each save writes a temporary file and then atomically moves it over the target.
 */
package io.valrinia.core

import io.valrinia.contracts.LocalState
import io.valrinia.contracts.Protocol
import java.nio.file.Files
import java.nio.file.Path
import java.nio.file.StandardCopyOption
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

class FileProfileRepository(private val directory: Path) : ProfileRepository {
    private val path = directory.resolve("profiles.json")
    override fun load(): LocalState {
        if (!Files.exists(path)) return LocalState()
        // A file over 1 MiB is rejected before it is read into memory.
        require(Files.size(path) <= 1_048_576) { "El archivo de perfiles es demasiado grande." }
        return Protocol.json.decodeFromString<LocalState>(Files.readString(path)).also(::validateState)
    }

    override fun save(state: LocalState) {
        validateState(state)
        Files.createDirectories(directory)
        // The temporary file is created in the target directory so the atomic move stays within
        // one file system.
        val temporary = Files.createTempFile(directory, "profiles-", ".tmp")
        try {
            Files.writeString(temporary, Protocol.json.encodeToString(state))
            Files.move(
                temporary,
                path,
                StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING,
            )
        } finally {
            // After a successful move this finds nothing, so it only clears a temporary file left
            // by a failed write or move.
            Files.deleteIfExists(temporary)
        }
    }
}
